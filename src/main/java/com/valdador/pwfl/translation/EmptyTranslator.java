package com.valdador.pwfl.translation;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Translator without messages, given for names and classes no translator is registered for.
 */
public final class EmptyTranslator extends AbstractTranslator {

    public static final EmptyTranslator INSTANCE = new EmptyTranslator();

    private EmptyTranslator() {
    }

    @Override
    protected String resolveMessage(String key, Locale locale, Object... args) {
        throw new NoTranslationException(key, locale);
    }

    @Override
    public Map<String, String> getMessages(Locale locale) {
        return Collections.emptyMap();
    }
}
