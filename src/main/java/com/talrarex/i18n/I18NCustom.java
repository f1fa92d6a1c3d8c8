package com.talrarex.i18n;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Komunikaty wdrozenia: pliki custom_jezyk.properties w katalogu z parametru PATH_TO_CUSTOM_BUNDLE.
 */
public class I18NCustom extends AbstractI18N {

	public static final String BUNDLE_NAME = "custom";

	private static volatile String bundlePath;

	public I18NCustom(Locale locale) {
		super(locale);
	}

	public I18NCustom(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Ustawia katalog pakietu (null lub pusty - brak komunikatow wdrozenia).
	 */
	public static void initialize(String pathToCustomBundle) {
		bundlePath = pathToCustomBundle;
	}

	@Override
	public ResourceBundle getBundle() {
		return loadDirectoryBundle(bundlePath, BUNDLE_NAME, locale);
	}
}
