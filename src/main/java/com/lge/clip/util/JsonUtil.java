package com.lge.clip.util;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    private JsonUtil() {
        // utility class
    }

    /**
     * Nested objects and arrays come out as plain Map and List, the form that libraries taking
     * simple Java values expect.
     */
    public static Map<String, Object> toMap(JsonObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        json.forEach(entry -> map.put(entry.getKey(), toPlain(entry.getValue())));
        return map;
    }

    private static Object toPlain(Object value) {
        if (value instanceof JsonObject) {
            return toMap((JsonObject) value);
        }
        if (value instanceof JsonArray) {
            List<Object> list = new ArrayList<>();
            ((JsonArray) value).forEach(item -> list.add(toPlain(item)));
            return list;
        }
        return value;
    }
}
