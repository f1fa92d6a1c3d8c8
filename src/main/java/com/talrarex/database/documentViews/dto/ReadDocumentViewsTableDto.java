/*
 * Carries one row of a document-view listing as a flat value object. Lombok generates a builder
 * plus getters and setters, so instances are built through builder() and any field not set stays
 * null.
 */
package com.talrarex.database.documentViews.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class ReadDocumentViewsTableDto {

	private Long id;
	private String documentViewName;
	private String documentViewDesc;
	private String procDefId;
	private String procName;
	private String taskDefId;
	private String taskName;
	private String userId;
	private String userName;
	private Long docClassId;
	private String docClassName;
	private String isDescending;
	private String amount;
	private String regex;
	private String showOn;
	private String displayByOffice365;
	private String displayByGoogleDocs;
	
}
