/*
 * Struts form bean holding a variable name, information type, process definition id and process
 * package id, with Lombok-generated getters and setters.
 */
package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

@Getter
@Setter
public class VariableAssignmentForm extends ActionForm {

    private static final long serialVersionUID = 7583647579274816866L;

    private String variableName;
    private String informationType;
    private String processDefId;
    private String processPackageId;

}
