package com.valdador.pwfl.translation;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A message of a translator, resolved in the current locale each time it is read: the code first,
 * then the alternative codes, then the default message.
 */
public class LocalizedString {

    private final String code;
    private final String[] alternativeCodes;
    private final String defaultMessage;
    private final Object[] args;
    private final Translator translator;

    public LocalizedString(String code, Translator translator) {
        this(code, translator, new Object[0]);
    }

    public LocalizedString(String code, Translator translator, Object[] args) {
        this(code, new String[0], null, translator, args);
    }

    public LocalizedString(String code, String[] alternativeCodes, String defaultMessage, Translator translator) {
        this(code, alternativeCodes, defaultMessage, translator, new Object[0]);
    }

    private LocalizedString(String code, String[] alternativeCodes, String defaultMessage, Translator translator,
                            Object[] args) {
        this.code = code;
        this.alternativeCodes = alternativeCodes != null ? alternativeCodes : new String[0];
        this.defaultMessage = defaultMessage;
        this.translator = translator;
        this.args = args;
    }

    /**
     * @throws NoTranslationException when no code is translated and there is no default message
     */
    public String get() {
        try {
            return translator.getMessage(code, LocaleContextHolder.getLocale(), args);
        } catch (NoTranslationException e) {
            for (String alternativeCode : alternativeCodes) {
                try {
                    return translator.getMessage(alternativeCode, LocaleContextHolder.getLocale(), args);
                } catch (NoTranslationException ignored) {
                    // next code
                }
            }
            if (defaultMessage != null) {
                return defaultMessage;
            }
            throw e;
        }
    }

    /**
     * Like get, but gives the code when it is not translated.
     */
    public String getOptional() {
        try {
            return get();
        } catch (NoTranslationException e) {
            return code;
        }
    }

    /**
     * The text, or an empty string when there is none.
     */
    public static String getOrEmpty(LocalizedString localizedString) {
        if (localizedString == null) {
            return "";
        }
        try {
            return localizedString.get();
        } catch (NoTranslationException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return getOptional();
    }
}
