/*
 * Holds one pattern and its replacement for a document class index. isRegex is boxed, so an unset
 * value reads as null rather than false.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: document class index pattern.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDocumentClassIndexPattern extends ConfigurationDtoConfigObject {

    private String pattern;
    private String replacement;
    private Boolean isRegex;
}
