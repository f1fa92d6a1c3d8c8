/*
 * Contract for turning a workflow data field's value, or stored user logins, into display text.
 */
package com.valdador.pwfl.workflow.variable.format;

import org.enhydra.shark.xpdl.elements.DataField;

public interface DisplayValueBuilder {
    String buildDisplayValue(DataField dataField, Object value);

    String buildUsernameExtype(Object rawValue);

    String buildUserRealName(String login);
}
