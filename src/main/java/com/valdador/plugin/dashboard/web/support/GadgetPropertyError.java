/*
 * Pairs a property name with the error text reported for it.
 */
package com.valdador.plugin.dashboard.web.support;

public record GadgetPropertyError(String propertyName, String error) {}
