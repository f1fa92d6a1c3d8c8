/*
 * Struts form bean describing one variable row (value, name, type, operator and related fields).
 * The fields are public and also get Lombok accessors, and reset leaves them untouched.
 */
package com.talrarex.struts.form;

import jakarta.servlet.http.HttpServletRequest;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

@Setter
@Getter
public class VariableListForm extends ActionForm {

    public String VarValue;
    public String VarName;
    public String VarType;
    public String VarSubType;
    public String VarOperator;
    public String VarShow;
    public String VarID;
    public String VarValue2;
    public String searchMode;
    private boolean local;

    public void reset(ActionMapping mapping, HttpServletRequest request) {

    }

}
