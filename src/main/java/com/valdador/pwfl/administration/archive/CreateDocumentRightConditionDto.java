/*
 * Carries the data needed to add one condition to a document class right: the resource (a user or
 * group name), condition type, index, operator, negation and compared value.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CreateDocumentRightConditionDto {
    private String resourceName;
    private boolean group;
    private DocumentAuthorizationConditionType type;
    private Long documentClassIndexId;
    private String operator;
    private boolean negation;
    private String value;
}
