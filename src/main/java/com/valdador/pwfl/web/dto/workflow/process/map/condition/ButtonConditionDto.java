/*
 * Condition naming one accept button by id; @ConstructorProperties lets Jackson fill the only
 * constructor from the acceptButtonId JSON property.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.condition;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"acceptButtonId"})))
public final class ButtonConditionDto extends ConditionDto {

    private String acceptButtonId;

}
