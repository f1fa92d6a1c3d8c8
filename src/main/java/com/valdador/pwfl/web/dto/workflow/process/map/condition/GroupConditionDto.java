/*
 * Combines nested conditions under one join type; since each entry is a ConditionDto, it may
 * itself be a group, so JSON nests to any depth, and Jackson binds through the annotated
 * constructor.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.condition;

import com.valdador.pwfl.api.workflow.process.map.transition.condition.ConditionJoinType;
import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"conditionJoinType", "conditions"})))
public final class GroupConditionDto extends ConditionDto {

    private ConditionJoinType conditionJoinType;
    private List<ConditionDto> conditions;

}
