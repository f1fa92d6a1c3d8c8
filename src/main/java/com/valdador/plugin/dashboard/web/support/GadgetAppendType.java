/*
 * Names the two placement choices for appending a gadget.
 */
package com.valdador.plugin.dashboard.web.support;

public enum GadgetAppendType {
	END,

	APPEND_TO_GADGET;
}
