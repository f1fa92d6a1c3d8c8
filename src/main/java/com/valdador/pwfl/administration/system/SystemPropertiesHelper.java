/*
 * Derives display-ready settings from system parameters: the HTTP link without trailing slashes,
 * and the supported languages in configured order, each mapped to its name in its own language.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.i18n.utils.SupportedLanguagesProvider;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

@Component
public class SystemPropertiesHelper {

    @Autowired private SystemPropertiesBean systemPropertiesBean;
    @Autowired private MessageHelperBean messageHelper;
    @Autowired private SupportedLanguagesProvider supportedLanguagesProvider;
    
    public String prepareHttpLinkParameter() {
    	String httpLinkParameter = systemPropertiesBean.getString(DefinedSystemParameter.HTTPLINK);
    	return httpLinkParameter.endsWith("/") ? httpLinkParameter.replaceAll("/+$", "") : httpLinkParameter;
    }
    
    public List<String> getSupportedLanguagesParameter() {
        String supportedLanguages = supportedLanguagesProvider.getSupportedLocalesParam();
        // The setting is split on ";", so "en;pl" gives [en, pl]. Per String.split, empty parts
        // are dropped only at the end.
        return Arrays.asList(supportedLanguages.split(";"));
    }

    public Map<Locale, String> getSupportedLocales() {
        List<Locale> supportedLocales = getSupportedLanguagesParameter().stream()
                .map(Locale::new)
                .collect(Collectors.toList());
        return getLocalesTranslations(supportedLocales);
    }

    private Map<Locale, String> getLocalesTranslations(List<Locale> locales) {
        // A LinkedHashMap keeps the configured order. A repeated locale keeps its first position
        // but takes the later translation.
        return locales.stream().collect(Collectors.toMap(
                Function.identity(),
                locale -> {
                    try {
                        // Uses the languageName message in each locale. When there is none, it
                        // falls back to the language's name in that same language, so Locale("pl")
                        // gives "polski".
                        return messageHelper.getMessage("languageName", locale);
                    } catch (NoSuchMessageException ex) {
                        return locale.getDisplayLanguage(locale);
                    }
                },
                (item1, item2) -> item2,
                LinkedHashMap::new
        ));
    }
}
