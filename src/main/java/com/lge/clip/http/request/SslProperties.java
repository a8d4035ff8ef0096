/*
 * Holds a CA certificate path and trust-store password. It converts them to and from a JsonObject
 * under the keys caCertificateResourcePath and trustStorePassword, so the JSON constructor reads
 * exactly what toJsonObject writes.
 */
package com.lge.clip.http.request;

import io.vertx.core.json.JsonObject;

public class SslProperties {
    String certificatePath;
    String password;

    SslProperties(String path, String password) {
        this.certificatePath = path;
        this.password = password;
    }

    SslProperties(JsonObject properties) {
        this.certificatePath = properties.getString("caCertificateResourcePath");
        // Missing keys leave the fields null instead of failing.
        this.password = properties.getString("trustStorePassword");
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public String getPassword() {
        return password;
    }

    public JsonObject toJsonObject() {
        JsonObject property = new JsonObject();
        property.put("caCertificateResourcePath",certificatePath);
        property.put("trustStorePassword",password);

        return property;
    }
}
