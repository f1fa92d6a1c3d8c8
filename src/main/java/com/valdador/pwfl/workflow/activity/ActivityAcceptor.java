/*
 * Accepts an activity as described by the given acceptation definition.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

public interface ActivityAcceptor {

	void acceptActivity(AcceptationDefinition definition);
}
