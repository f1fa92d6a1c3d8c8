/*
 * Translates text through a CachedTranslationService fetched from the Spring context, using either
 * the current thread's locale or a locale built from a language tag, optionally with a named
 * translator and arguments. Each public overload ends in one of two internalTranslate methods.
 * These return empty text untouched and always pass the fixed SERVER scope. Exceptions from the
 * service call are logged, and the original text is returned.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.translation.CachedTranslationService;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.util.SpringContext;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

@Functions
public class TranslatorFunctions {

    private static final Logger log = Logger.getLogger(TranslatorFunctions.class);

    private static final TranslatorScope TRANSLATOR_FUNCTIONS_SCOPE = TranslatorScope.SERVER;

    /**
     * Looked up on every call rather than injected, so the service bean must exist in the Spring
     * context when a translation runs.
     */
    public CachedTranslationService getService() {
        return SpringContext.getBean(CachedTranslationService.class);
    }

    @Function
    public String translate(String text) {
        return internalTranslate(text, LocaleContextHolder.getLocale());
    }

    /**
     * Locale.forLanguageTag runs before the try block, so a null language throws
     * NullPointerException to the caller; a tag such as "de-DE" selects German for Germany.
     */
    @Function
    public String translateForLanguage(String text, String language) {
        return internalTranslate(text, Locale.forLanguageTag(language));
    }

    private String internalTranslate(String text, Locale locale) {
        try {
            if (StringUtils.isEmpty(text)) {
                return text;
            }
            CachedTranslationService service = getService();
            return service.translate(text, TRANSLATOR_FUNCTIONS_SCOPE, locale);
        } catch (NoTranslationException e) {
            log.error(e.getMessage());
            return text;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return text;
        }
    }

    /**
     * Delegates with an empty argument array rather than null.
     */
    @Function
    public String translate(String text, String translatorName) {
        return translate(text, new String[0],translatorName);
    }

    @Function
    public String translateForLanguage(String text, String translatorName, String language) {
        return translateForLanguage(text, new String[0],translatorName, language);
    }

    @Function
    public String translate(String text, String[] args, String translatorName) {
        return internalTranslate(text, args, translatorName, LocaleContextHolder.getLocale());
    }

    @Function
    public String translateForLanguage(String text, String[] args, String translatorName, String language) {
        return internalTranslate(text, args, translatorName, Locale.forLanguageTag(language));
    }

    private String internalTranslate(String text, String[] args, String translatorName, Locale locale) {
        try {
            if (StringUtils.isEmpty(text)) {
                return text;
            }
            // A null or empty translator name is logged, and the untranslated text is returned
            // without calling the service.
            if (StringUtils.isEmpty(translatorName)) {
                log.error("Translator is empty");
                return text;
            }
            CachedTranslationService service = getService();
            return service.translate(text, translatorName, TRANSLATOR_FUNCTIONS_SCOPE, locale, args);
        } catch (NoTranslationException e) {
            log.error(e.getMessage());
            return text;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return text;
        }
    }

}
