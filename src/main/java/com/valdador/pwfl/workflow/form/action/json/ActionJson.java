package com.valdador.pwfl.workflow.form.action.json;

import com.valdador.pwfl.workflow.form.action.ActionTarget;
import com.valdador.pwfl.workflow.form.component.json.ComponentJson;

/**
 * JSON shape of an action declaration: a component plus the target the action opens in.
 */
public class ActionJson extends ComponentJson {

    private ActionTarget target;

    public ActionJson() {
    }

    public ActionTarget getTarget() {
        return target;
    }

    public void setTarget(ActionTarget target) {
        this.target = target;
    }
}
