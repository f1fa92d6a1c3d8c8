package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean for changing an organizational unit (ChangeOrgUnitAction); the director
 * position and the higher unit come as ids with their display names.
 */
@Getter
@Setter
public class OrgUnitDataForm extends ActionForm {

	private String orgUnitId;

	private String orgUnitName;

	private String orgUnitSymbol;

	private String orgUnitDirector;

	private String orgUnitDirectorName;

	private String orgUnitHigherOrgUnit;

	private String orgUnitHigherOrgUnitName;
}
