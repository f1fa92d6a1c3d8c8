/*
 * Resolves system messages for one fixed locale; each getBundle call goes through loadBundle,
 * which falls back to an empty bundle, so lookups then return the key.
 */
package com.talrarex.i18n;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Komunikaty systemu (pakiet com.talrarex.i18n.messages z classpath).
 */
public class I18N extends AbstractI18N {

	public static final String BUNDLE_NAME = "com.talrarex.i18n.messages";

	/** Komunikaty w jezyku biezacego watku (LocaleContextHolder). */
	public I18N() {
		this(LocaleContextHolder.getLocale());
	}

	public I18N(Locale locale) {
		super(locale);
	}

	public I18N(HttpServletRequest request) {
		super(request);
	}

	@Override
	public ResourceBundle getBundle() {
		// Uses this class's own loader rather than a directory loader.
		return loadBundle(BUNDLE_NAME, locale, I18N.class.getClassLoader());
	}
}
