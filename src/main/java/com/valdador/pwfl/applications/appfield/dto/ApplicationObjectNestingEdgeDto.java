/*
 * Plain carrier for one nesting link, given only by object ids. Lombok supplies the accessors,
 * both constructors and a builder, and nothing checks for nulls.
 */
package com.valdador.pwfl.applications.appfield.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Pojedyncza krawedz nestingu obiektow (zrodlo -> cel).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationObjectNestingEdgeDto {

    private Long sourceObjectId;
    private Long targetObjectId;

}
