package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

/**
 * Service to get translations for current user locale (from user session) for core and plugin messages bundles registered in {@link TranslatorRegistry}.
 */
public interface TranslationService {

	/**
	 * Gets translation for core scope messages bundle.
	 *
	 * @param key   identifier key of translation in bundle, e.g. document.search.name - for content document
	 * @param scope scope of translation (either user session: BROWSER, or server: SERVER)
	 * @return translated string for key for Locale from current user session
	 */
	String translate(String key, TranslatorScope scope);

	/**
	 * @param key   identifier key of translation in bundle, e.g. document.search.name - for content document
	 * @param scope scope of translation (either user session: BROWSER, or server: SERVER)
	 * @param locale override current user locale with specified
	 * @return translated string for key for the specified locale
	 */
	String translate(String key, TranslatorScope scope, Locale locale);

	/**
	 * Gets translation for specific message bundle.
	 *
	 * @param source user specified source (package/bundle/project name prefix)
	 * @param key          identifier key of translation in bundle, e.g. document.search.name - for content document
	 * @param scope        scope of translation (either user session: BROWSER, or server: SERVER)
	 * @param args arguments values to be replaced in string as with {@link java.text.MessageFormat}
	 * @return translated string from the messageBundle for key for Locale from current user session
	 */
	String translate(String source, String key, TranslatorScope scope, String... args);

	/**
	 * @param source user specified source (package/bundle/project name prefix)
	 * @param key          identifier key of translation in bundle, e.g. document.search.name - for content document
	 * @param scope        scope of translation (either user session: BROWSER, or server: SERVER)
	 * @param locale override current user locale with specified
	 * @param args         (optional) arguments to pass to messageBundle method
	 * @return translated string from the messageBundle for key for the specified locale
	 */
	String translate(String source, String key, TranslatorScope scope, Locale locale, String... args);

	/**
	 * Gets bundle name and {@link Translator} containing specified @param key parameter.
	 *
	 * @param key key of translation in bundle, e.g. document.search.name - for content document
	 * @param scope translations scope
	 * @param locale translations language specified by locale
	 * @return entry of bundle name and {@link Translator} containing specified key parameter
	 */
	Map.Entry<String, Translator> getContainingTranslator(String key, TranslatorScope scope, Locale locale);
}
