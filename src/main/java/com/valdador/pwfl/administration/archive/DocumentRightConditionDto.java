/*
 * Holds one document right condition (id, type, index id, expression); Lombok generates a builder
 * and getters but no setters.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class DocumentRightConditionDto {

    private Long id;
    private DocumentAuthorizationConditionType type;
    private Long indexId;
    private String expression;

}
