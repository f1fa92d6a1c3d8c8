/*
 * Same shape as the id-based import holder, but the element is identified by a string key. Getters
 * and the all-args constructor come from Lombok.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConfigElementTranslationToImportJson {
  private TranslatedConfigElementType source;
  private String key;
  private TranslatedFieldType fieldType;
  private Map<Locale, String> values;
}
