/*
 * Getter-only holder for one imported translation. It carries the element type, the entity id, the
 * translated field and the text for each locale.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConfigElementTranslationToImport {
  private TranslatedConfigElementType source;
  private Long id;
  private TranslatedFieldType fieldType;
  private Map<Locale, String> values;
}
