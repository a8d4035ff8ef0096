/*
 * Runs IntegrationMainTest's main in a separate JVM with -conf conf/config.json and checks the
 * text it prints. With no server running, managementRouter_server_check must be reported as
 * failed. Once this JVM has started a server from the shipped config, the same check must pass
 * with zero failures. Name ordering makes the no-server case run first.
 */
package com.lge.clip.unit.integration;

import static org.junit.Assert.assertTrue;

import com.lge.clip.TestServer;

import io.vertx.core.Vertx;

import java.io.ByteArrayOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start check tool as its users run it: a process running its main with the shipped config.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntegrationMainToolTest {

    private static String runTool() throws Exception {
        // The tool runs with the same java binary and classpath as the test JVM.
        // redirectErrorStream merges stderr into stdout, so the report holds both.
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                IntegrationMainTest.class.getName(), "-conf", "conf/config.json").redirectErrorStream(true).start();
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // The loop reads until the stream ends, when read returns -1. All output is read before
        // waitFor, so the child cannot stall on a full output pipe.
        for (int n; (n = tool.getInputStream().read(chunk)) > 0; ) {
            report.write(chunk, 0, n);
        }
        tool.waitFor();
        // The collected bytes are decoded as UTF-8.
        return report.toString("UTF-8");
    }

    @Test
    public void a_withoutAServerTheCheckFails() throws Exception {
        String report = runTool();
        // The whole report is passed as the assertion message, so a failure shows what the tool
        // printed.
        assertTrue(report, report.contains("Failed managementRouter_server_check"));
    }

    @Test
    public void b_aRunningServerPassesTheCheck() throws Exception {
        Vertx vertx = TestServer.start(TestServer.shippedConfig());
        try {
            String report = runTool();
            assertTrue(report, report.contains("Passed managementRouter_server_check") && report.contains("Failures: 0"));
        } finally {
            vertx.close();
        }
    }
}
