package com.valdador.pwfl.webapp.support;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.support.UserLocaleResolver;

import java.util.Locale;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.SimpleLocaleContext;
import org.springframework.web.servlet.LocaleContextResolver;

/**
 * Locale resolver of the DispatcherServlet: it hands every call to the UserLocaleResolver bean of
 * the application context, so MVC requests, Struts actions and the services share the user's
 * locale kept in the session.
 */
public class ContextLocaleResolver implements LocaleContextResolver {

    private UserLocaleResolver delegate() {
        return SpringContext.getBean(UserLocaleResolver.class);
    }

    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        return delegate().resolveLocale(request);
    }

    @Override
    public LocaleContext resolveLocaleContext(HttpServletRequest request) {
        return new SimpleLocaleContext(resolveLocale(request));
    }

    @Override
    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
        delegate().setLocale(request, response, locale);
    }

    @Override
    public void setLocaleContext(HttpServletRequest request, HttpServletResponse response, LocaleContext localeContext) {
        setLocale(request, response, localeContext != null ? localeContext.getLocale() : null);
    }
}
