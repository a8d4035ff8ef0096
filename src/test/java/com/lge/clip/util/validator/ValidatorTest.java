/*
 * Checks validator rules, rule sets, Validator results in both the JSON and the callback form, and
 * ValidatorManager registration. STRING rejects empty strings and null, and NOT_NULL rejects null
 * but accepts an empty string. Rules combine with and and or, and with custom predicates from
 * makeValidatorRule.
 */
package com.lge.clip.util.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lge.clip.TestServer;
import com.lge.clip.util.validator.ValidatorRule.RULE;

import io.vertx.core.AsyncResult;
import io.vertx.core.json.JsonObject;

import org.junit.Test;

public class ValidatorTest {
    private static final ValidatorRule STRING = RULE.STRINGCHECK.getValidatorRule();
    private static final ValidatorRule NOT_NULL = RULE.NULLCHECK.getValidatorRule();

    @Test
    public void rulesAndTheirCombinations() {
        assertTrue(STRING.verify("x"));
        assertFalse(STRING.verify(""));
        assertFalse(STRING.verify(null));
        assertTrue(NOT_NULL.verify(""));
        assertFalse(NOT_NULL.verify(null));

        // "ab" has length 2, which is less than 3, so it passes. "abc" has length 3, so it fails.
        ValidatorRule shortString = STRING.and(ValidatorRule.makeValidatorRule(o -> ((String) o).length() < 3));
        assertTrue(shortString.verify("ab"));
        assertFalse(shortString.verify("abc"));
        // For null, NOT_NULL fails but the or branch o == null passes, and the and branch passes
        // too, so the result is true. For "1", the or part passes but "1" is neither null nor an
        // Integer, so the result is false.
        ValidatorRule nullOrNumber = NOT_NULL.or(ValidatorRule.makeValidatorRule(o -> o == null)).and(
                ValidatorRule.makeValidatorRule(o -> o == null || o instanceof Integer));
        assertTrue(nullOrNumber.verify(null));
        assertFalse(nullOrNumber.verify("1"));
    }

    @Test
    public void verifyNamesTheFailingKeyInBothForms() throws Exception {
        // merge joins two sets, so the validator checks deviceId with STRING and data with
        // NOT_NULL.
        ValidatorRuleSet rules = new ValidatorRuleSet().addRule("deviceId", STRING)
                .merge(new ValidatorRuleSet().addRule("data", NOT_NULL));
        Validator validator = new Validator(rules);

        JsonObject good = new JsonObject().put("deviceId", "d1").put("data", 1);
        // A passing request yields success true with an explicit null message.
        assertEquals(new JsonObject().put("success", true).putNull("message"), validator.verify(good));
        assertTrue(TestServer.<Void>call(h -> validator.verify(good, h)).succeeded());

        JsonObject noData = new JsonObject().put("deviceId", "d1");
        // A missing data member fails with a message naming the key, ending in a comma. The
        // callback form fails with the VALIDATION_FAIL code and the same message.
        assertEquals("data is not matched with rule,", validator.verify(noData).getString("message"));
        AsyncResult<Void> failed = TestServer.call(h -> validator.verify(noData, h));
        assertEquals(Validator.ErrorCode.VALIDATION_FAIL.getCode(), TestServer.failureCode(failed));
        assertEquals("data is not matched with rule,", failed.cause().getMessage());
        // a number where a string is checked fails validation
        JsonObject numberId = new JsonObject().put("deviceId", 5).put("data", 1);
        // The number 5 is not a string, so deviceId fails STRING.
        assertEquals("deviceId is not matched with rule,", validator.verify(numberId).getString("message"));

        // The cast selects the JsonObject overload. A null request yields success false and the
        // empty-request message.
        JsonObject nullRequest = validator.verify((JsonObject) null);
        assertFalse(nullRequest.getBoolean("success"));
        assertEquals("Request Json is(are) empty", nullRequest.getString("message"));
    }

    @Test
    public void theManagerKeepsTheFirstValidatorOfACommand() {
        ValidatorManager manager = ValidatorManager.getValidatorManager();
        Validator first = new Validator(new ValidatorRuleSet().addRule("a", STRING));
        manager.addValidator("cmd", first);
        // A second registration for "cmd", here given a rule set instead of a Validator, does not
        // replace the first.
        manager.addValidator("cmd", new ValidatorRuleSet().addRule("b", STRING));
        assertSame(first, manager.getValidator("cmd"));
        // A command with no registration gives null.
        assertNull(manager.getValidator("other"));
    }
}
