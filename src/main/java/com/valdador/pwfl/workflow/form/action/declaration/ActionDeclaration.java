/*
 * Holds a declared action reference: the id, condition and inactive flag go to the parent, and the
 * target kept here is never null.
 */
package com.valdador.pwfl.workflow.form.action.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.form.action.ActionTarget;

import org.springframework.util.Assert;

public class ActionDeclaration extends ComponentDeclaration {

    private ActionTarget target;

    public ActionDeclaration(String id, ActionTarget target, ConditionDeclaration condition, boolean inactive) {
        super(id, condition, inactive);
        // A missing target falls back to ActionTarget.form(), so callers of getTarget need no null
        // check.
        this.target = target != null ? target : ActionTarget.form();
    }

    public ActionTarget getTarget() {
        return target;
    }

    /**
     * The setter keeps the same rule by rejecting null with IllegalArgumentException instead of
     * applying the default.
     */
    public void setTarget(ActionTarget target) {
        Assert.notNull(target, "[Assertion failed] - this argument is required; it must not be null");
        this.target = target;
    }
}
