/*
 * A minimal runtime test case, used as the suite that RuntimeTestAPITest registers. Its lifecycle
 * hooks do nothing, and its single test prints the inherited testArgs and passes unconditionally.
 * It runs under VertxUnitRunner with a class-wide Vert.x context rule.
 */
package com.lge.clip.api;

import com.lge.clip.reference.AbstractRuntimeTestCase;

import io.vertx.ext.unit.TestContext;
import io.vertx.ext.unit.junit.RunTestOnContext;
import io.vertx.ext.unit.junit.VertxUnitRunner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.powermock.modules.junit4.PowerMockRunnerDelegate;

@RunWith(VertxUnitRunner.class)
@PowerMockRunnerDelegate(VertxUnitRunner.class)
@Category(SampleTest.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SampleTest extends AbstractRuntimeTestCase {
    @ClassRule
    public static final RunTestOnContext vertxRule = new RunTestOnContext();

    @BeforeClass
    public static void beforeClass(TestContext context) {
    }

    @Before
    public void before(TestContext context) {

    }

    @After
    public void after(TestContext context) {
    }

    @AfterClass
    public static void afterClass(TestContext context) {
    }

    @Test
    public void test1_sample(TestContext context) {
        // testArgs comes from AbstractRuntimeTestCase; printing it is the only observable effect
        // of this test.
        System.out.println(testArgs);
        context.assertTrue(true);
    }
}
