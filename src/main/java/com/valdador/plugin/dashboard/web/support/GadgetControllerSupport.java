package com.valdador.plugin.dashboard.web.support;

/**
 * Base of the controllers that show gadgets.
 */
public abstract class GadgetControllerSupport {

}
