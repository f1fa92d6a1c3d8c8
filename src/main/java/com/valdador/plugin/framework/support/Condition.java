package com.valdador.plugin.framework.support;

/**
 * Condition on which a module's object is offered (e.g. a licence or a setting).
 */
public interface Condition {

    boolean isFulfilled();

}
