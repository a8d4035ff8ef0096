/*
 * Reads the JSON file named by the argument after "-conf" and takes the managementRouterConfig
 * section under verticlesConfig. It attaches the top-level commonConfig to a copy of that section
 * and hands the result to ServerStartCheck to run the server check.
 */
package com.lge.clip.unit.integration;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class IntegrationMainTest {
	static JsonObject sAllConfig = null;
	static JsonObject sCommonConfig = null;

    /**
     * Entry point for integration test.
     * @param args Start arguments
     */
    public static void main(String[] args) {
        List<String> argumentList = Arrays.asList(args);
        int index = argumentList.indexOf("-conf");
        // If "-conf" is absent, index is -1, so the first argument is read as the file name.
        String fileName = argumentList.get(index + 1);
        try {
        	sAllConfig = new JsonObject(new String(Files.readAllBytes(Paths.get(fileName)), Charset.forName("UTF-8")));
        	sCommonConfig = sAllConfig.getJsonObject("commonConfig");
        	// The section is copied so that adding commonConfig leaves sAllConfig unchanged.
        	JsonObject config  = sAllConfig
        		    .getJsonObject("verticlesConfig")
        		    .getJsonObject("managementRouterConfig").copy();
        	config.put("commonConfig", sCommonConfig);

        	new ServerStartCheck(config).run();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
