package com.lge.clip.util.validator;

import java.util.HashMap;

/**
 * Validator Manager
 */
public class ValidatorManager {
    private HashMap<String, Validator> validators = null;

    /**
     * Private constructor. Each getValidatorManager() call returns a new, empty manager; there is
     * no shared instance.
     */
    private ValidatorManager() {
        validators = new HashMap<String, Validator>();
    }

    /**
     * add validator to validatorManager
     * @param cmd command string
     * @param ruleSet ValidatorRuleSet object
     */
    public void addValidator(String cmd, ValidatorRuleSet ruleSet) {
        // The first registration for a command wins, and later ones are silently ignored.
        if (!validators.containsKey(cmd)) {
            validators.put(cmd, new Validator(ruleSet));
        }
    }

    /**
     * add validator to validatorManager
     * @param cmd command string
     * @param validator validator object
     * (It is used for add already validator, when request message is same.)
     */
    public void addValidator(String cmd, Validator validator) {
        if (!validators.containsKey(cmd)) {
            validators.put(cmd, validator);
        }
    }

    /**
     * create a new ValidatorManager
     * @return new ValidatorManager instance
     */
    public static ValidatorManager getValidatorManager() {
        // Returns a new instance on every call.
        return new ValidatorManager();
    }

    /**
     * get validator
     * @param cmd command string
     * @return validator instance
     */
    public Validator getValidator(String cmd) {
        // Returns null for a command that was never registered.
        return validators.get(cmd);
    }
}
