/*
 * Getter-only holder of one imported translation: source, key and one value per locale;
 * @ConstructorProperties lets binding tools match constructor arguments by name.
 */
package com.valdador.pwfl.translation;

import java.beans.ConstructorProperties;
import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"source", "key", "values"})))
public class CustomTranslationToImport {

    private String source;
    private String key;
    private Map<Locale, String> values;
}
