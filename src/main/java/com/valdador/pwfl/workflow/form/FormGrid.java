package com.valdador.pwfl.workflow.form;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Grid (variable set) of a form: its columns and the JavaScript events of the grid, of its store
 * and of its selection model.
 */
@Getter
@Setter
public class FormGrid {

	private String tableId;
	private String title;
	private boolean readOnly;
	private List<FormField> fields = new ArrayList<FormField>();
	private List<TableEvent> gridEvents = new ArrayList<TableEvent>();
	private List<TableEvent> storeEvents = new ArrayList<TableEvent>();
	private List<TableEvent> selectionEvents = new ArrayList<TableEvent>();

	public void addField(FormField field) {
		fields.add(field);
	}

	public void addGridEvent(TableEvent event) {
		gridEvents.add(event);
	}

	public void addStoreEvent(TableEvent event) {
		storeEvents.add(event);
	}

	public void addSelectionEvent(TableEvent event) {
		selectionEvents.add(event);
	}
}
