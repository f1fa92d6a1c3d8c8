/*
 * A component's condition, expressed as a function call with nothing added.
 */
package com.valdador.pwfl.workflow.form.component.json;

public class ConditionJson extends FunctionCallJson {

    public ConditionJson() {
    }

}
