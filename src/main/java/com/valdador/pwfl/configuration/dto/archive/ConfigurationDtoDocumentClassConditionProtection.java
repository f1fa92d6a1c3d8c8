/*
 * Holds one condition protection entry of a document class: a user id with a group flag, a
 * protector, and a condition string with its type. The flag defaults to false.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class condition protection.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassConditionProtection extends ConfigurationDtoConfigObject {

    private String userId;
    private boolean group;
    private String protector;
    private String condition;
    private String conditionType;
}
