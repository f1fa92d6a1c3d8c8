/*
 * Holds one custom translation as id, key, value and locale, read through Lombok getters.
 */
package com.valdador.pwfl.translation.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CustomTranslationDto {

    private Long id;
    private String key;
    private String value;
    private String locale;

}
