package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean of a user's or group's rights to a document class (ChangeDocClassProtectionAction):
 * right level (none, read, modify, delete), adding documents in the archive / in processes,
 * printing, showing all documents, detaching (default, always, onlyaddedhere) and how the
 * protection conditions are joined (AND / OR). Flags come as "true" / "false".
 */
@Getter
@Setter
public class ProtectionForm extends ActionForm {

	private String userName;

	private String isGroup;

	private String rightLevel;

	private String addDocumentInArchive;

	private String addDocumentInProcess;

	private String printingRight;

	private String showAllDocumentsRight;

	private String documentDetach;

	private String conditionsLogicalConnection;
}
