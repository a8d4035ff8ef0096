/*
 * Checks a request JsonObject against a ValidatorRuleSet. checkMessage applies each rule to the
 * request value under the same key and stops at the first rule that fails. The two verify methods
 * report the result differently: one passes it to an async handler, failing with a ReplyException
 * that carries the VALIDATION_FAIL code, and the other returns a JsonObject holding "success" and
 * "message".
 */
package com.lge.clip.util.validator;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
* Validates request json against a rule set.
*
*/
public class Validator {
    /**
     * ErrorCode enum
     */
    public enum ErrorCode {
        VALIDATION_FAIL(1),
        FAIL(0);
        private int errorCode;
        ErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }
        public int getCode() {
            return this.errorCode;
        }
    }

    private ValidatorRuleSet ruleSet = null;

    /**
     * Validator.
     *
     * @param ruleSet rule set
     */
    public Validator(ValidatorRuleSet ruleSet) {
        this.ruleSet = ruleSet;
    }

    /**
     * verify. (for eventbus)
     *
     * @param reqJson request json
     * @param resultHandler result handler
     */
    public void verify(JsonObject reqJson, Handler<AsyncResult<Void>> resultHandler) {
        // A null request throws here instead of reaching the handler as a failed future.
        if (Objects.isNull(reqJson)) {
            throw new NullPointerException("Request Json: " + reqJson);
        }

        String respMsg = checkMessage(reqJson);
        // A null or empty message means every rule passed.
        if (StringUtils.isNotEmpty(respMsg)) {
            resultHandler.handle(Future.failedFuture(new ReplyException(ReplyFailure.RECIPIENT_FAILURE,
                    ErrorCode.VALIDATION_FAIL.getCode(), respMsg)));
            return;
        }
        resultHandler.handle(Future.succeededFuture());
    }

    /**
     * verify.
     *
     * @param reqJson request json
     * @return json object
     */
    public JsonObject verify(JsonObject reqJson) {
        boolean valid = true;
        String errMsg = null;
        StringBuilder errorMsgBuilder = new StringBuilder();

        if (Objects.isNull(reqJson)) {
            valid = false;
            errorMsgBuilder.append("Request Json ");
        }

        // A null request skips the rule checks and gives success false with the message "Request
        // Json is(are) empty".
        if (!valid) {
            errMsg = errorMsgBuilder.append("is(are) empty").toString();
        } else {
            String respMsg = checkMessage(reqJson);
            if (StringUtils.isNotEmpty(respMsg)) {
                valid = false;
                errMsg = respMsg;
            }
        }

        JsonObject respJson = new JsonObject();
        respJson.put("success", valid);
        // On success the message value is null.
        respJson.put("message", errMsg);

        return respJson;
    }

    private String checkMessage(JsonObject reqJson) {
        String errMsg = null;

        // The rule map is a HashMap, so when several keys fail, which key gets reported is not
        // fixed. A key absent from the request yields null, which fails both NULLCHECK and
        // STRINGCHECK.
        for (String key : ruleSet.getValidatorRuleSet().keySet()) {
            if (!ruleSet.getRule(key).verify(reqJson.getValue(key))) {
                // For example, rule name to STRINGCHECK with request {"name": ""} gives "name is
                // not matched with rule,".
                errMsg = key + " is not matched with rule,";
                break;
            }
        }

        return errMsg;
    }
}
