/*
 * Gives the Form of one activity of a process, by their ids.
 */
package com.valdador.pwfl.workflow.form;


public interface FormService {

	Form getForm(String processId, String activityId);
}
