/*
 * Adapts an ordered list of Translators to Spring's MessageSource. find asks each translator in
 * turn and takes the first answer; a NoTranslationException counts as a miss, and null means no
 * translator has the code. The three getMessage overloads differ only in how a miss ends: with the
 * default message or with NoSuchMessageException.
 */
package com.valdador.pwfl.translation.support;

import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.Translator;

import java.util.List;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;

/**
 * {@link MessageSource} over translators, asked in order; the first that holds the code answers.
 */
public class TranslatorDelegatingMessageSource implements MessageSource {

    /**
     * List order sets precedence; the list is kept as passed, without a copy.
     */
    private final List<Translator> translators;

    public TranslatorDelegatingMessageSource(List<Translator> translators) {
        this.translators = translators;
    }

    private String find(String code, Object[] args, Locale locale) {
        for (Translator translator : translators) {
            try {
                // Null args become an empty array, so every translator receives an array.
                return translator.getMessage(code, locale, args != null ? args : new Object[0]);
            } catch (NoTranslationException e) {
                // next translator
            }
        }
        // Reached when no translator holds the code or the list is empty.
        return null;
    }

    @Override
    public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
        String message = find(code, args, locale);
        return message != null ? message : defaultMessage;
    }

    @Override
    public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
        String message = find(code, args, locale);
        if (message == null) {
            throw new NoSuchMessageException(code, locale);
        }
        return message;
    }

    @Override
    public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
        String[] codes = resolvable.getCodes();
        if (codes != null) {
            // Each code is tried across all translators before the next code is tried, so an
            // earlier code found in a later translator beats a later code in the first translator.
            for (String code : codes) {
                String message = find(code, resolvable.getArguments(), locale);
                if (message != null) {
                    return message;
                }
            }
        }
        if (resolvable.getDefaultMessage() != null) {
            return resolvable.getDefaultMessage();
        }
        // Reports the last code tried, or an empty code when there were none; for example, if
        // codes [a, b] are both missing and there is no default, the exception names b.
        throw new NoSuchMessageException(codes != null && codes.length > 0 ? codes[codes.length - 1] : "", locale);
    }
}
