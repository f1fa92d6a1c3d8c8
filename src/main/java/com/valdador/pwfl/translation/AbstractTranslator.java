/*
 * Gives translators a parent chain: getMessage first asks the subclass's resolveMessage. On
 * NoTranslationException it retries the same key, locale and arguments in the parent. Chains of
 * any depth therefore fall back in order, and the exception surfaces only once a translator
 * without a parent also misses.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Base of translators: a key this translator does not hold is looked up in the parent, if set.
 */
public abstract class AbstractTranslator implements Translator {

    private Translator parent;

    public Translator getParent() {
        return parent;
    }

    public void setParent(Translator parent) {
        this.parent = parent;
    }

    protected abstract String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException;

    @Override
    public String getMessage(String key, Object... args) {
        return getMessage(key, LocaleContextHolder.getLocale(), args);
    }

    @Override
    public String getMessage(String key, Locale locale, Object... args) {
        try {
            return resolveMessage(key, locale, args);
        } catch (NoTranslationException e) {
            if (parent != null) {
                return parent.getMessage(key, locale, args);
            }
            // With no parent, the subclass's own exception is rethrown unchanged, keeping its key
            // and locale message.
            throw e;
        }
    }

    @Override
    public LocalizedString getLocalizedString(String code, String[] alternativeCodes, String defaultMessage) {
        return new LocalizedString(code, alternativeCodes, defaultMessage, this);
    }
}
