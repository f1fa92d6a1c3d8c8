/*
 * Pairs a filter's id and name with its value; unknown JSON properties are skipped when
 * deserializing.
 */
package com.valdador.pwfl.archive.documentclass.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DocumentSearchVariableSearchModel(
        String id,
        String name,
        DocumentSearchValueSearchModel value
) {

}
