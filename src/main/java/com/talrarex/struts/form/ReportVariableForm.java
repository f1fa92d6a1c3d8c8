package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean for one variable of a report: the variable, its display name, the filter values,
 * the sort and the position in the report. AdvanceVariableForm copies it field by field.
 */
@Getter
@Setter
public class ReportVariableForm extends ActionForm {

	private String name;

	private String viewname;

	private String value;

	private String value2;

	private String sortType;

	private String position;

	private String active;
}
