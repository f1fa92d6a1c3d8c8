package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean for adding or changing a position (ChangePositionAction); the higher position and
 * organizational unit come as ids with their display names. Every field stays null until the request
 * binds it.
 */
@Getter
@Setter
public class PositionDataForm extends ActionForm {

	private String positionId;

	private String positionName;

	private String positionSymbol;

	private String positionHigherPosition;

	private String positionHigherPositionName;

	private String positionOrganizationalUnit;

	private String positionOrganizationalUnitName;
}
