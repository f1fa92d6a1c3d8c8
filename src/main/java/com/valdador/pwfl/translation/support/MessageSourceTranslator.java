/*
 * Adapts a Spring MessageSource to the Translator contract. Lookups go straight to the wrapped
 * source, and a missing key is reported as NoTranslationException instead of Spring's
 * NoSuchMessageException. I18NModule's legacy mode uses it as the parent translator over the root
 * message source.
 */
package com.valdador.pwfl.translation.support;

import com.valdador.pwfl.translation.AbstractTranslator;
import com.valdador.pwfl.translation.NoTranslationException;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.util.Assert;

/**
 * Implementation of {@link com.valdador.pwfl.translation.Translator} that delegates to {@link MessageSource}.
 */
public class MessageSourceTranslator extends AbstractTranslator {

    private final MessageSource messageSource;

    public MessageSourceTranslator(MessageSource messageSource) {
        Assert.notNull(messageSource, "[Assertion failed] - this argument is required; it must not be null");
        this.messageSource = messageSource;
    }

    /**
     * Always empty, because a MessageSource offers no way to list its keys, so this translator
     * only answers single lookups through resolveMessage.
     */
    @Override
    public Map<String, String> getMessages(Locale locale) {
        return Collections.emptyMap();
    }

    protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
        try {
            return messageSource.getMessage(key, args, locale);
        } catch (NoSuchMessageException e) {
            throw new NoTranslationException(key, locale);
        }
    }

}
