package com.lge.clip.api;

import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.LoggerFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * An agent verticle of the tests' own, built on the running server the way an agent builds one.
 */
public class TestAgent extends AbstractVerticle {
    public ClipAgentBase agent;

    @Override
    public void start() {
        agent = new ClipAgentBase(vertx, context, config(), new FeatureRouter(vertx.eventBus(),
                config().getJsonObject("commonConfig"), LoggerFactory.getLogger(getClass())));
    }

    /** Deploys an agent with agentConfig (agentKey, BuiltInPing settings) and waits for it. */
    public static TestAgent deploy(Vertx vertx, JsonObject commonConfig, JsonObject agentConfig) throws Exception {
        TestAgent testAgent = new TestAgent();
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(testAgent, new DeploymentOptions().setConfig(agentConfig.copy().put("commonConfig", commonConfig)),
                result -> deployed.complete(result.result()));
        if (deployed.get(30, TimeUnit.SECONDS) == null) {
            throw new IllegalStateException("test agent did not deploy");
        }
        return testAgent;
    }
}
