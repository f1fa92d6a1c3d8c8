/*
 * Compares the variable named by variableId against value using operator; value stays a String
 * whatever the variable type, and Jackson fills all three through the annotated constructor.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.condition;

import com.valdador.pwfl.api.workflow.process.map.transition.condition.Operator;
import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"variableId", "operator", "value"})))
public final class SimpleConditionDto extends ConditionDto {

    private String variableId;
    private Operator operator;
    private String value;

}
