/*
 * Holds one form button declaration: its action name, confirmation and error declarations and an
 * optional link to a component inside a button template. Readers copy template components with
 * generateSnapshot and then overlay per-activity values with merge.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ButtonComponentDeclaration extends ComponentDeclaration {

    private String action;
    private DefinedConfirmationDeclaration confirmation;
    private DefinedErrorDeclaration error;
    private String templateComponentId;

    public ButtonComponentDeclaration(String id, ConditionDeclaration condition, String action, boolean inactive) {
        super(id, condition, inactive);
        this.action = action;
    }

    public ButtonComponentDeclaration(String id, ConditionDeclaration condition, String action,
                                      DefinedConfirmationDeclaration confirmation, DefinedErrorDeclaration
                                              errorDeclaration, String templateComponentId, boolean inactive) {
        this(id, condition, action, inactive);
        this.confirmation = confirmation;
        this.error = errorDeclaration;
        this.templateComponentId = templateComponentId;
    }

    /**
     * Builds a new declaration from this one's id, condition, action, confirmation, error,
     * template link and inactive flag, then sets its parameters from this one. Later setters on
     * the copy therefore leave this declaration's fields as they are.
     */
    public ButtonComponentDeclaration generateSnapshot() {
        ButtonComponentDeclaration snapshot = new ButtonComponentDeclaration(getId(), getCondition(), action,
                confirmation, error, templateComponentId, isInactive());
        snapshot.setParameters(getParameters());
        return snapshot;
    }

    /**
     * A button with no action matches every action name; otherwise only an exact, case-sensitive
     * match counts.
     */
    public boolean matchesToAction(String actionName) {
        if (action == null) {
            return true;
        } else {
            return action.equals(actionName);
        }
    }

    /**
     * Condition, action, confirmation and error are each taken from other only when other's value
     * is non-null, and each of other's parameters is applied by name. Id, template link and
     * inactive flag keep their current values.
     */
    public void merge(ButtonComponentDeclaration other) {
        setCondition(other.getCondition() == null ? getCondition() : other.getCondition());
        setAction(other.getAction() == null ? getAction() : other.getAction());
        setConfirmation(other.getConfirmation() == null ? getConfirmation() : other.getConfirmation());
        setError(other.getError() == null ? getError() : other.getError());

        for (String name : other.getParameters().keySet()) {
            changeParameter(name, other.getParameter(name));
        }
    }
}
