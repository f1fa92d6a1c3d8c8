package com.valdador.pwfl.translation;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A translator's name with its messages.
 */
@Data
@AllArgsConstructor
public class NamedTranslatorDto {

    private String name;

    private Map<String, String> messages;
}
