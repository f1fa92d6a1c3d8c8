/*
 * Base of the condition tree: Jackson picks the subclass from the JSON "type" value ("button",
 * "simple" or "group"), and sealed permits only those three classes, so a new kind must join both
 * lists.
 */
package com.valdador.pwfl.web.dto.workflow.process.map.condition;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ButtonConditionDto.class, name = "button"),
        @JsonSubTypes.Type(value = SimpleConditionDto.class, name = "simple"),
        @JsonSubTypes.Type(value = GroupConditionDto.class, name = "group"),
})
public sealed abstract class ConditionDto permits ButtonConditionDto, SimpleConditionDto, GroupConditionDto {}
