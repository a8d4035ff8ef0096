package com.lge.clip.example;

import com.lge.clip.ClipVerticle;
import com.lge.clip.api.ClipAgentBase;
import com.lge.clip.api.SampleTest;
import com.lge.clip.protocol.router.DeviceMessageParser;
import com.lge.clip.protocol.router.HttpRouterServer;
import com.lge.clip.protocol.router.ProtocolRouterServerFactory;

/**
 * The smallest agent: it answers a device's "hello" command, offers SampleTest as the runtime test
 * "sampleTest", and takes device messages over HTTP on its own router port.
 */
public class ExampleAgent extends ClipVerticle {
    private ClipAgentBase agent;

    @Override
    public void start() {
        super.start();
        agent = new ClipAgentBase(vertx, context, config, featureRouter);

        agent.device.on("hello", message ->
                agent.device.send(message.getDeviceId(), "hello", "hello " + message.getDeviceId()));

        agent.runtimeTest.register("sampleTest", new SampleTest());

        // Device messages POSTed to /device reach this agent's Device, which listens on
        // <agentKey>_mqtt.
        HttpRouterServer router = ProtocolRouterServerFactory.getInstance()
                .createHttpServerRouterVerticle(config.getString("routerName"), 1);
        router.setPort(config.getInteger("port"));
        router.registerMatchHandler("post", "/device", new DeviceMessageParser(), agent.agentKey + "_mqtt");
        router.startRouterServer();
    }
}
