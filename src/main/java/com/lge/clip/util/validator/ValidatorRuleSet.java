package com.lge.clip.util.validator;

import java.util.HashMap;

/**
* Set of validator rules keyed by field name.
*
*/
public class ValidatorRuleSet {
    private HashMap<String, ValidatorRule> ruleSet = null; 

    /**
     * ValidatorRuleSet constructor
     *
     * @param ruleSet initial rules
     */
    public ValidatorRuleSet(HashMap<String, ValidatorRule> ruleSet) {
        // The given map is kept, not copied, so later changes by the caller show up here.
        this.ruleSet = ruleSet;
    }
    
    /**
     * ValidatorRuleSet. constructor
     */
    public ValidatorRuleSet() {
        this.ruleSet = new HashMap<String, ValidatorRule>();
    }

    /**
     * add rule.
     *
     * @param key key to add
     * @param rule rule
     *
     * @return validator rule set instance
     */
    public ValidatorRuleSet addRule(String key, ValidatorRule rule) {
        // A repeated key replaces the earlier rule. Returns this so calls can be chained.
        ruleSet.put(key, rule);
        return this;
    }

    /**
     * get rule.
     *
     * @param key key
     *
     * @return validator rule instance
     */
    public ValidatorRule getRule(String key) {
        return ruleSet.get(key);
    }

    /**
     * get validator rule set.
     *
     * @return validator rule set
     */
    public HashMap<String, ValidatorRule> getValidatorRuleSet() {
        // Returns the live map, so changes made through it alter this rule set.
        return ruleSet;
    }
    
    /**
     * merge rule
     * @param ruleSet rule set
     * @return validate rule set instance
     */
    public ValidatorRuleSet merge(ValidatorRuleSet ruleSet) {
        // Rules from the argument replace rules of the same key here. The argument itself is left
        // unchanged.
        this.ruleSet.putAll(ruleSet.ruleSet);
        return this;
    }
}
