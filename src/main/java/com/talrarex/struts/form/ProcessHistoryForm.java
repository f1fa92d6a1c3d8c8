package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean of the process history (ShowProcessHistoryAction): the process id and whether
 * the history is shown by tasks ("true") or by users.
 */
@Getter
@Setter
public class ProcessHistoryForm extends ActionForm {

	private String processId;

	private String tasks;
}
