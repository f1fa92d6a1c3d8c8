package com.valdador.pwfl.workflow.form;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Automatic update of form fields: the task called with the values of the data source variables
 * and the variables its answer goes to, in order.
 */
@Getter
@Setter
public class AutoUpdate {

	private String actionSource;
	private List<String> dataSource = new ArrayList<String>();
	private List<String> destination = new ArrayList<String>();
	private String taskName;
	private String eventType;
}
