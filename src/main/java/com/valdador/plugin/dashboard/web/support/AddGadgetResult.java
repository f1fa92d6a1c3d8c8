/*
 * Pairs an added gadget's id with errors reported per property.
 */
package com.valdador.plugin.dashboard.web.support;

import java.util.List;

public record AddGadgetResult(Long gadgetId, List<GadgetPropertyError> propertiesErrors) {}
