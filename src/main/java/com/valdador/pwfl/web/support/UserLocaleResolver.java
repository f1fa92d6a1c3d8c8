/*
 * Picks each request's locale: first a locale cached in the session, then the logged-in user's
 * setting, then the browser locale, then the JVM default. Only languages listed in the
 * supported-languages parameter are accepted. A resolved locale is stored in the session, so later
 * requests return at the first check. Until initDefaultLocale has run, the supported list is
 * empty, every check fails and resolution ends at Locale.getDefault().
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserSettingsService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.web.servlet.i18n.AbstractLocaleResolver;

public class UserLocaleResolver extends AbstractLocaleResolver {

	/**
	 * The Struts locale key, so code that reads it under that name sees the same locale.
	 */
	public static final String USER_LOCALE_ATTRIBUTE = "org.apache.struts.action.LOCALE";
    public static final Logger log = Logger.getLogger(UserLocaleResolver.class);

    @Autowired
    private UserSettingsService settingsService;
    
    /**
     * Language codes only, matched against Locale.getLanguage(), so a region is ignored: pl_PL
     * passes when "pl" is listed.
     */
    private List<String> supportedLocales;

    public UserLocaleResolver() {
        supportedLocales = new ArrayList<String>();
    }

    public void initDefaultLocale() {
    	String supportedLangs = SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
        // For "pl;en" the list is [pl, en] and the JVM-wide default becomes pl.
        supportedLocales = new ArrayList<>(Arrays.asList(supportedLangs.split(";")));
        Locale.setDefault(new Locale(supportedLocales.get(0)));
    }

    @Override
    public Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        // Does not create a session, so a request without one gets the browser or default locale
        // and nothing is cached.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return getDefaultLocale(request);
        }

        // Sprawdz czy ustawienie jest ustawione w sesji.
        Locale locale = (Locale) session.getAttribute(USER_LOCALE_ATTRIBUTE);
        // A cached locale whose language is no longer supported is skipped and resolved again.
        if (locale != null && isSupported(locale)) {
            return locale;
        }

        // W innym wypadku pobierz ustawienie dla aktualnego uzytkownika
        try {
                String username = (String) session.getAttribute("username");
                if (StringUtils.isBlank(username)) {
                    // Nieznany uzytkownik w sesji / Brak uzytkownika
                    locale = getDefaultLocale(request);
                    // The fallback is cached too, so the next request in this session returns it
                    // at the session check.
                    setSessionLocale(request, locale);
                    return locale;
                }

                // A RuntimeException from the settings service is caught below and falls back to
                // the request locale without caching it.
                locale = resolveUserLocale(username, request);
                setSessionLocale(request, locale);
                return locale;

        } catch (RuntimeException ex) {
            // Podczas odczytu ustawien - blad aplikacji.
            log.error("Nie udało się odczytać ustawień językowych użytkownika. Zostaną zastosowane ustawienia przeglądarki", ex);
        }

        // Tu lub wczesniej w wypadku bledu przy odczycie ustawien uzytkownika
        return getDefaultLocale(request);
    }

    /**
     * With supported "pl;en", a browser asking for "de" gets the JVM default.
     */
    protected Locale getDefaultLocale(HttpServletRequest request) {
        Locale locale = request.getLocale();
        if (locale == null || !isSupported(locale)) {
            locale = Locale.getDefault();
        }

        return locale;
    }

    protected Locale resolveUserLocale(String username, HttpServletRequest request) {
        Locale locale = settingsService.getUserLocale(username);
        if (locale == null || !isSupported(locale)) {
            locale = getDefaultLocale(request);
        }
        return locale;
    }

    protected boolean isSupported(Locale locale) {
        return supportedLocales.contains(locale.getLanguage());
    }

    protected void setSessionLocale(HttpServletRequest request, Locale locale) {
        // The response is passed as null because setLocale does not use it.
        this.setLocale(request, null, locale);
    }

    @Override
    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
        // A null locale makes Assert throw IllegalArgumentException.
        Assert.notNull(locale, "[Assertion failed] - this argument is required; it must not be null");

        if (isSupported(locale)) {
            Assert.notNull(request, "[Assertion failed] - this argument is required; it must not be null");
            // Creates the session if it does not exist yet.
            HttpSession session = request.getSession();
            session.setAttribute(USER_LOCALE_ATTRIBUTE, locale);
        } else {
            // An unsupported locale is only logged and the session keeps its earlier value.
            log.info("Can't set up not supported locale [" + locale + "].");
        }
    }

}
