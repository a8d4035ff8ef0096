/*
 * Tests Async.waterfall chaining and the FeatureRouter built on it, with one Vert.x instance
 * shared by both tests. A waterfall starts with a task that receives only its callback. Each later
 * task receives the previous result and a callback, and run passes the last result or the first
 * failure to its handler. The router test sends each step's value to an event bus consumer and
 * hands the reply on.
 */
package com.lge.clip.vertxAsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lge.clip.TestServer;
import com.lge.clip.router.Feature;
import com.lge.clip.router.FeatureRouter;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WaterfallTest {
    private static Vertx vertx;

    @BeforeClass
    public static void startVertx() {
        vertx = Vertx.vertx();
    }

    @AfterClass
    public static void stopVertx() {
        vertx.close();
    }

    @Test
    public void tasksRunInOrderWithThePreviousResultAndAFailureSkipsTheRest() throws Exception {
        List<String> ran = new ArrayList<>();
        // The first task yields 1, the second yields 1 + 10 = 11, and the third turns that into
        // "total 11".
        String result = TestServer.await(h -> Async.waterfall()
                .<Integer>task(first -> first.handle(Future.succeededFuture(1)))
                .<Integer>task((previous, next) -> next.handle(Future.succeededFuture(previous + 10)))
                .<String>task((previous, next) -> next.handle(Future.succeededFuture("total " + previous)))
                .run(h));
        assertEquals("total 11", result);

        // The first task fails, so the second must never run, as the empty ran list shows. The
        // failure message must reach the run handler unchanged.
        AsyncResult<String> failed = TestServer.call(h -> Async.waterfall()
                .<Integer>task(first -> first.handle(Future.failedFuture("first failed")))
                .<String>task((previous, next) -> {
                    ran.add("second");
                    next.handle(Future.succeededFuture("never"));
                })
                .run(h));
        assertEquals("first failed", failed.cause().getMessage());
        assertTrue(ran.isEmpty());
    }

    @Test
    public void featureRouterAddRoutesEachStepAndHandsTheReplyOn() throws Exception {
        // Consumers on the shared event bus: "upper" replies with the text uppercased, and
        // "exclaim" replies with "!" appended.
        vertx.eventBus().<String>consumer("upper", m -> m.reply(m.body().toUpperCase()));
        vertx.eventBus().<String>consumer("exclaim", m -> m.reply(m.body() + "!"));

        // FeatureRouter binds to the Vert.x of the context that loads it.
        FeatureRouter router = TestServer.onContext(vertx,
                () -> new FeatureRouter(vertx.eventBus(), new JsonObject(), LoggerFactory.getLogger(WaterfallTest.class)));
        // "hi" goes to upper and comes back "HI", then goes to exclaim and comes back "HI!". Each
        // add step sends the previous value to the named feature with route.accept, and the reply
        // becomes the next value.
        Object reply = TestServer.await(h -> router.<String>task(first -> first.handle(Future.succeededFuture("hi")))
                .<Object>add((previous, route) -> route.accept(new Feature("upper"), previous))
                .<Object>add((previous, route) -> route.accept(new Feature("exclaim"), previous))
                .run(h));
        assertEquals("HI!", reply);
    }
}
