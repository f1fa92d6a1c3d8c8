package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.DtButtonDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a form action (run in the browser on the form): where it may be put, the data table
 * buttons it adds and the UI fragments it works in (set from @ActionsScript; the form by default).
 */
public class ActionDefinition extends ComponentDefinition {

	private final List<ActionDestination> destinations;
	private final List<DtButtonDefinition> dtButtons;
	private ActionUIFragment[] fragments = {ActionUIFragment.FORM};

	public ActionDefinition(ComponentDefinition definition, List<ActionDestination> destinations, List<DtButtonDefinition> dtButtons) {
		super(definition);
		this.destinations = Collections.unmodifiableList(new ArrayList<>(destinations));
		this.dtButtons = Collections.unmodifiableList(new ArrayList<>(dtButtons));
	}

	public List<ActionDestination> getDestinations() {
		return destinations;
	}

	public List<DtButtonDefinition> getDtButtons() {
		return dtButtons;
	}

	public ActionUIFragment[] getFragments() {
		return fragments;
	}

	public void setFragments(ActionUIFragment[] fragments) {
		this.fragments = fragments;
	}
}
