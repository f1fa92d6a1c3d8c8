package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean of a document set (link): id (when changing), name and description.
 */
@Getter
@Setter
public class AddLinkForm extends ActionForm {

	private String linkId;

	private String linkName;

	private String linkDescr;
}
