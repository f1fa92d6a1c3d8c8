package com.valdador.pwfl.workflow.form;

import com.valdador.pwfl.workflow.activity.ActivityDefinition;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Form of an activity: the activity and process it belongs to, its fields and grids in the order
 * of the activity's extended attributes, the accept buttons and the auto updates.
 */
@Getter
@Setter
public class Form {

	private ActivityDefinition activityDefinition;
	private ProcessDefinition processDefinition;
	private List<FormElement> elements = new ArrayList<FormElement>();
	private List<AcceptButton> buttons = new ArrayList<AcceptButton>();
	private List<AutoUpdate> autoUpdates = new ArrayList<AutoUpdate>();
}
