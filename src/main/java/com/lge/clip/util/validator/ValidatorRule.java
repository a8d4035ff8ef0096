package com.lge.clip.util.validator;

import java.util.Objects;
import java.util.function.Predicate;

/**
* Predicate based validation rule.
*
*/
public class ValidatorRule {
    private Predicate<Object> rule = null;

    public enum RULE {
        /**
         * Only a non-empty String passes; null and values of any other type fail.
         */
        STRINGCHECK(
            (Object objectRule) ->
                objectRule instanceof String && !((String)objectRule).isEmpty()
        ),
        NULLCHECK(
            (Object objectRule) ->
                Objects.nonNull(objectRule)
        );

        /**
         * Each constant's rule is built once when the enum initializes, and that same instance is
         * shared by every caller.
         */
        ValidatorRule validatorRule = null;
        private RULE(Predicate<Object> rule) {
            this.validatorRule = ValidatorRule.makeValidatorRule(rule);
        }

        public ValidatorRule getValidatorRule() {
            return this.validatorRule;
        }
    }

    /**
     * Leaves rule null. It is used only by and() and or(), which set the rule right away.
     */
    private ValidatorRule() {
    }

    private ValidatorRule(Predicate<Object> rule) {
        setRule(rule);
    }

    /**
     * makeValidatorRule.
     *
     * @param rule rule
     * @return validator rule instance
     */
    public static ValidatorRule makeValidatorRule(Predicate<Object> rule) {
        return new ValidatorRule(rule);
    }
    private void setRule(Predicate<Object> rule) {
        this.rule = rule;
    }

    /**
     * verify
     * @param data data
     * @return whether the data satisfies the rule
     */
    public boolean verify(Object data) {
        return rule.test(data);
    }

    /**
     * and operation
     * @param other other object
     * @return validator rule instance
     */
    public ValidatorRule and(ValidatorRule other) {
        // Returns a new rule and leaves both operands unchanged. The and() rule stops at the first
        // false result, and or() at the first true one.
        ValidatorRule andRule = new ValidatorRule();
        andRule.setRule(this.rule.and(other.rule));
        return andRule;
    }

    /**
     * or operation
     * @param other other object
     * @return validator rule instance
     */
    public ValidatorRule or(ValidatorRule other) {
        ValidatorRule orRule = new ValidatorRule();
        orRule.setRule(this.rule.or(other.rule));
        return orRule;
    }
}
