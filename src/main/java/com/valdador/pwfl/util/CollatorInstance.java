package com.valdador.pwfl.util;

import java.text.Collator;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Collator of the current user's locale, for sorting texts as people read them.
 */
public final class CollatorInstance {

    private CollatorInstance() {
    }

    public static Collator get() {
        return Collator.getInstance(LocaleContextHolder.getLocale());
    }
}
