/*
 * Serves translation message maps over HTTP under translation/bundle. Each request looks up a
 * Translator in TranslatorRegistry by bundle name and scope and returns its messages for the
 * request locale. The cached endpoints take an optional lang parameter that overrides the
 * Spring-resolved locale. The containing endpoint asks TranslationService which bundle holds a key
 * and returns that bundle's name with all its messages. Scope defaults to BROWSER and must match a
 * TranslatorScope constant name exactly, or valueOf throws IllegalArgumentException.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller exposing translation service through HTTP.
 */
@Controller
@RequestMapping("translation/bundle")
public class TranslationController {

    @Autowired
    private TranslatorRegistry translatorRegistry;

    @Autowired
    private TranslationService translationService;

    @RequestMapping("{bundle}")
    @ResponseBody
    public Map<String, String> getTranslationBundle(@PathVariable String bundle, @RequestParam(defaultValue = "BROWSER")
            String scope, Locale locale) {
        TranslatorScope translatorScope = TranslatorScope.valueOf(scope);
        Translator translator = translatorRegistry.get(bundle, translatorScope);
        return translator.getMessages(locale);
    }

    /**
     * Differs from the plain endpoint only in the lang override; scope is passed through as a
     * string and parsed there.
     */
    @RequestMapping("cached/{bundle}")
    @ResponseBody
    public Map<String, String> getTranslationCachedBundle(@PathVariable String bundle,
                                                          @RequestParam(required = false) String lang,
                                                          @RequestParam(defaultValue = "BROWSER") String scope,
                                                          Locale locale) {
        Locale requestLocale = resolveLocale(lang, locale);
        return getTranslationBundle(bundle, scope, requestLocale);

    }

    @RequestMapping("cached/containing")
    @ResponseBody
    public NamedTranslatorDto getContainingTranslator(@RequestParam(required = false) String lang,
                                                      @RequestParam String key,
                                                      @RequestParam(defaultValue = "BROWSER") String scope,
                                                      Locale locale) {
        Locale requestLocale = resolveLocale(lang, locale);
        TranslatorScope translatorScope = TranslatorScope.valueOf(scope);
        // The same resolved locale is used for the lookup and for reading the returned bundle's
        // messages.
        Map.Entry<String, Translator> translatorEntry = translationService.getContainingTranslator(key, translatorScope, requestLocale);
        String name = translatorEntry.getKey();
        Translator translator = translatorEntry.getValue();

        return new NamedTranslatorDto(name, translator.getMessages(requestLocale));
    }

    /**
     * A non-empty lang builds a language-only Locale, e.g. lang=de gives de with no country;
     * otherwise the locale Spring resolved for the request is used.
     */
    private Locale resolveLocale(String lang, Locale locale) {
        if (StringUtils.isNotEmpty(lang)) {
            return new Locale(lang);
        }
        return locale;
    }

}
