package com.talrarex.parser.translation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

/**
 * Zmiany tekstow do tlumaczenia miedzy wersjami pakietu XPDL.
 */
@Getter
public class TranslationDiff {

	/** klucz -> tekst: nowe klucze i klucze, ktorych tekst sie zmienil */
	private final Map<String, String> translationsToUpdate = new LinkedHashMap<String, String>();

	/**
	 * Roznica tekstow nowej wersji wzgledem poprzedniej (null - brak poprzedniej wersji).
	 */
	public static TranslationDiff resolveTranslationDiff(Map<String, String> rawTranslations, Map<String, String> previousVersionRawTranslations) {
		TranslationDiff diff = new TranslationDiff();
		for (Map.Entry<String, String> entry : rawTranslations.entrySet()) {
			if (previousVersionRawTranslations == null
					|| !Objects.equals(previousVersionRawTranslations.get(entry.getKey()), entry.getValue())) {
				diff.translationsToUpdate.put(entry.getKey(), entry.getValue());
			}
		}
		return diff;
	}
}
