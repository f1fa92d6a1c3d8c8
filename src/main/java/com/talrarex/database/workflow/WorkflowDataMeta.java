/*
 * Carries one variable definition id and its value in several typed slots, with Lombok generating
 * getters and setters.
 */
package com.talrarex.database.workflow;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorkflowDataMeta {
    String variableDefinitionId;
    String variableValueVChar;
    Double variableValueDbl;
    Long variableValueLong;
    Date variableValueDate;
    String variableValueBool;
    byte[] variableValue;
}
