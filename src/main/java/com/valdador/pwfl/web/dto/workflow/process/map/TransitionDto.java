/*
 * Mutable data holder linking a source id to a target id under a condition.
 */
package com.valdador.pwfl.web.dto.workflow.process.map;

import com.valdador.pwfl.web.dto.workflow.process.map.condition.ConditionDto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "sourceId", "targetId", "condition"})))
public class TransitionDto {
    private String id;
    private String sourceId;
    private String targetId;
    private ConditionDto condition;
}
