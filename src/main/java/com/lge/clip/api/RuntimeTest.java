/*
 * Registers and deregisters runtime test cases by calling FeatureRouter.route with the addresses
 * ClipBus resolves for "eventbusRegisterTest" and "eventbusDeregisterTest". The overloads without
 * a handler pass an empty lambda, so their results, including failures, are dropped.
 */
package com.lge.clip.api;

import com.lge.clip.reference.AbstractRuntimeTestCase;
import com.lge.clip.reference.RuntimeTestItem;
import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public class RuntimeTest {
    private ClipBus clipBus;
    private FeatureRouter featureRouter;

    public RuntimeTest(ClipBus clipBus, FeatureRouter featureRouter) {
        this.clipBus = clipBus;
        this.featureRouter = featureRouter;
    }
    
    public void register(String testName, AbstractRuntimeTestCase testSuite, Handler<AsyncResult<Void>> resultHandler) {
        // Wraps the name and suite into one RuntimeTestItem, which is the payload routed for
        // registration.
        RuntimeTestItem req = new RuntimeTestItem(testName, testSuite);        
        register(req, resultHandler);
    }
    
    public void register(String testName, AbstractRuntimeTestCase testSuite) {
        register(testName, testSuite, result -> {});
    }
    
    public void register(RuntimeTestItem testReq, Handler<AsyncResult<Void>> resultHandler) {
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusRegisterTest"),
                testReq,
                resultHandler);
    }

    public void register(RuntimeTestItem testReq) {
        register(testReq, result -> {});
    }

    /**
     * Deregistration identifies the test by its name string alone, not by a RuntimeTestItem.
     */
    public void deregister(String testName, Handler<AsyncResult<Void>> resultHandler) {
        featureRouter.route(clipBus.getLocalEventBusAddress("eventbusDeregisterTest"),
                testName,
                resultHandler);
    }

    public void deregister(String testName) {
        deregister(testName, result -> {});
    }

}
