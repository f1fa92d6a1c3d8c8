package com.talrarex.i18n;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Tlumaczenia definicji procesow (klucze z XpdlKey): pliki xpdl_jezyk.properties w katalogu
 * podanym przy starcie systemu (parametr PATH_TO_XPDL_BUNDLE).
 */
public class I18Nxpdl extends AbstractI18N {

	public static final String BUNDLE_NAME = "xpdl";

	private static volatile String bundlePath;

	public I18Nxpdl() {
		super(LocaleContextHolder.getLocale());
	}

	public I18Nxpdl(Locale locale) {
		super(locale);
	}

	public I18Nxpdl(HttpServletRequest request) {
		super(request);
	}

	public static void initialize(String pathToXpdlBundle) {
		bundlePath = pathToXpdlBundle;
	}

	public static String getBundlePath() {
		return bundlePath;
	}

	@Override
	public ResourceBundle getBundle() {
		return loadDirectoryBundle(bundlePath, BUNDLE_NAME, locale);
	}

	/**
	 * Tlumaczenie klucza, a gdy go nie ma - tlumaczenie klucza zapasowego.
	 */
	public String getString(String key, String secondKey) {
		String value = find(key);
		return value != null ? value : getString(secondKey);
	}
}
