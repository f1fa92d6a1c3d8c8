package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

/**
 * Translates message keys of one bundle.
 */
public interface Translator {

    /**
     * Message in the current locale.
     *
     * @throws NoTranslationException when the key is unknown
     */
    String getMessage(String key, Object... args);

    /**
     * @throws NoTranslationException when the key is unknown
     */
    String getMessage(String key, Locale locale, Object... args);

    /**
     * All messages of the bundle for the locale, by key.
     */
    Map<String, String> getMessages(Locale locale);

    /**
     * A message resolved when read, in the reader's locale: the code first, then the alternative
     * codes, then the default message.
     */
    LocalizedString getLocalizedString(String code, String[] alternativeCodes, String defaultMessage);
}
