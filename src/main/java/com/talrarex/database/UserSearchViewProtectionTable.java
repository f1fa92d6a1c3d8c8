/*
 * Records that a view is shared with a user or a group, together with the access level granted.
 * The three-argument constructor stores its userId argument as shareUserId and leaves the linked
 * view table and the permission level null.
 */
package com.talrarex.database;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class UserSearchViewProtectionTable {
	
	private Long id;
	
	private Long viewId;
	
	private String shareUserId;
	
	/** group / user */
	private String isGroup;
	
	private UserSearchViewTable userSearchViewTable;

	private UserViewSharePermissionLevel permissionLevel;

	public UserSearchViewProtectionTable(
			Long viewId
			,String userId
			,String isGroup
			){
		this.viewId = viewId;
		this.shareUserId = userId;
		this.isGroup = isGroup;
	}
	
	/**
	 * Returns the check icon element only when isGroup is exactly true; null or any other text
	 * gives the cross icon.
	 */
	public String getIsGroupView(){
		String condition="";
		if(isGroup != null && isGroup.compareTo("true") == 0){
			condition = "<div id=\"img\" class=\"dvnt-icon-check-symbol dvnt-green-icon dvnt-icon-h6\"></div>";
		} else {
			condition = "<div id=\"img\" class=\"dvnt-icon-x-symbol dvnt-red-icon dvnt-icon-h6\"></div>";
		}
		return condition;
	}
}
