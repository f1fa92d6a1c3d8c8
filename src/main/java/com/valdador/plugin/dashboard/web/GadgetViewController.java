/*
 * Adds only a public key string made from this class's name plus ".GADGET".
 */
package com.valdador.plugin.dashboard.web;

import com.valdador.plugin.dashboard.web.support.GadgetControllerSupport;

public class GadgetViewController extends GadgetControllerSupport {

	public static final String GADGE_ATTRIBUTE = GadgetViewController.class.getName() + ".GADGET";

}
