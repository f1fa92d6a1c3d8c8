package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionForm;

/**
 * Struts form bean of the position search (kept in the session as "searchPositionForm" and read by
 * PositionsSearchPageSetup): name and symbol of the position, of its higher position and of its
 * organizational unit, a role id and a user.
 */
@Getter
@Setter
public class SearchPositionForm extends ActionForm {

	private String searchPositionName;

	private String searchPositionSymbol;

	private String searchPositionHigherPosition;

	private String searchPositionHigherPositionSymbol;

	private String searchPositionOrganizationalUnit;

	private String searchPositionOrganizationalUnitSymbol;

	private String searchPositionRoleId;

	private String searchPositionUserId;

	/**
	 * The role id as a number; null when not given.
	 */
	public Long getSearchPositionRoleIdLong() {
		return StringUtils.isNotBlank(searchPositionRoleId) ? Long.valueOf(searchPositionRoleId.trim()) : null;
	}
}
