/*
 * Reads custom messages through a ResourceBundle that the function of CustomTranslationService
 * builds per locale, with the service fetched from the Spring context on each call; resolveMessage
 * formats one key, and getMessages copies the whole bundle.
 */
package com.valdador.pwfl.translation.support;

import com.valdador.pwfl.translation.AbstractTranslator;
import com.valdador.pwfl.translation.CustomTranslationService;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.util.SpringContext;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translator of the custom messages ("custom-messages" translations stored in the database).
 */
public class I18NCustomTranslator extends AbstractTranslator {

    private ResourceBundle bundle(Locale locale) {
        // Looks up the service and applies its function anew on every call, so this class keeps no
        // bundle.
        return SpringContext.getBean(CustomTranslationService.class).getBundleFunction().apply(locale);
    }

    @Override
    protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
        try {
            String value = bundle(locale).getString(key);
            // Without arguments the stored text comes back unchanged, so quotes and braces in it
            // are not parsed; for example "{0} files" with args [3] formats to "3 files".
            return args == null || args.length == 0 ? value : new MessageFormat(value, locale).format(args);
        } catch (MissingResourceException e) {
            // A key missing from the bundle becomes NoTranslationException, as the Translator
            // contract requires.
            throw new NoTranslationException(key, locale);
        }
    }

    @Override
    public Map<String, String> getMessages(Locale locale) {
        ResourceBundle bundle = bundle(locale);
        // Keeps keys in the order the bundle lists them.
        Map<String, String> messages = new LinkedHashMap<>();
        for (String key : Collections.list(bundle.getKeys())) {
            try {
                messages.put(key, bundle.getString(key));
            } catch (MissingResourceException e) {
                // key listed without a stored value for the locale
            }
        }
        return messages;
    }
}
