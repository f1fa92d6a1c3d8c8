/*
 * Access levels a view share can grant: preview or edit.
 */
package com.talrarex.database;

public enum UserViewSharePermissionLevel {
	PREVIEW, 
	EDIT;
}
