package com.valdador.plugin.dashboard.gadget;

/**
 * Validator of gadget property values a plugin gadget may name; it adds the problems to the
 * errors.
 */
public interface GadgetPropertyValidator {

    void validateProperty(Property<?> property, Errors errors);

}
