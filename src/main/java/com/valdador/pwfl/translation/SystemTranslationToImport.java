/*
 * Holds one key's translated values per locale for a source and scope.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SystemTranslationToImport {

	private String source;
	private TranslatorScope scope;
	private String key;
	private Map<Locale, String> values;
	
}
