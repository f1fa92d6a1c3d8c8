package com.talrarex.i18n;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Wspolna czesc tlumaczen: pakiet komunikatow dla jednego jezyka oraz operacje na jezykach
 * obslugiwanych przez system.
 */
public abstract class AbstractI18N {

	private static final Logger log = Logger.getLogger(AbstractI18N.class);

	/** Atrybut sesji, w ktorym trzymany jest jezyk uzytkownika (ten sam co w UserLocaleResolver). */
	public static final String SESSION_LOCALE_ATTRIBUTE = "org.apache.struts.action.LOCALE";

	/** Ladowarki pakietow trzymanych w katalogach (xpdl, custom) wg sciezki katalogu. */
	private static final Map<String, ClassLoader> DIRECTORY_LOADERS = new ConcurrentHashMap<String, ClassLoader>();

	protected final Locale locale;

	protected AbstractI18N(Locale locale) {
		this.locale = locale != null ? locale : Locale.getDefault();
	}

	protected AbstractI18N(HttpServletRequest request) {
		this(getRequestLocale(request));
	}

	/**
	 * Pakiet komunikatow dla jezyka tego obiektu.
	 */
	public abstract ResourceBundle getBundle();

	/**
	 * Zwraca tlumaczenie klucza; brak klucza jest logowany, a zwracany jest sam klucz.
	 */
	public String getString(String key) {
		String value = find(key);
		if (value == null) {
			log.warn("Brak tlumaczenia dla klucza [" + key + "] w jezyku [" + locale + "]");
			return key;
		}
		return value;
	}

	/**
	 * Tlumaczenie klucza sformatowane argumentami ({0}, {1}, ...).
	 */
	public String getString(String key, Object... args) {
		String pattern = getString(key);
		if (args == null || args.length == 0) {
			return pattern;
		}
		return new MessageFormat(pattern, locale).format(args);
	}

	/**
	 * Jak getString, ale brak klucza nie jest logowany.
	 */
	public String getStringSilent(String key) {
		String value = find(key);
		return value != null ? value : key;
	}

	/**
	 * Tlumaczenie klucza lub podana wartosc domyslna, gdy klucza nie ma.
	 */
	public String getStringWithDefault(String key, String defaultValue) {
		String value = find(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Tlumaczenie pierwszego klucza, potem drugiego, a gdy zadnego nie ma - wartosc domyslna.
	 */
	public String getStringWithDefault(String key, String secondKey, String defaultValue) {
		String value = find(key);
		if (value == null) {
			value = find(secondKey);
		}
		return value != null ? value : defaultValue;
	}

	protected String find(String key) {
		if (key == null) {
			return null;
		}
		ResourceBundle bundle = getBundle();
		if (bundle == null) {
			return null;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * Przeladowuje pakiety komunikatow (po zmianie plikow tlumaczen).
	 */
	public static void refresh() {
		ResourceBundle.clearCache(AbstractI18N.class.getClassLoader());
		for (ClassLoader loader : DIRECTORY_LOADERS.values()) {
			ResourceBundle.clearCache(loader);
		}
		log.info("Przeladowano pakiety tlumaczen");
	}

	/**
	 * Usuwa z sesji zapamietany jezyk, aby zostal ustalony na nowo (np. po zalogowaniu).
	 */
	public static void removeSessionLocale(HttpSession session) {
		if (session != null) {
			session.removeAttribute(SESSION_LOCALE_ATTRIBUTE);
		}
	}

	/**
	 * Jezyk z ustawien przegladarki (naglowek Accept-Language) lub null, gdy go nie podano.
	 */
	public static Locale getFromBrowserSettings(HttpServletRequest request) {
		if (request == null || StringUtils.isBlank(request.getHeader("Accept-Language"))) {
			return null;
		}
		return request.getLocale();
	}

	/**
	 * Czy jezyk (porownywany sam jezyk, bez kraju) jest na liscie SUPPORTED_LANGUAGES.
	 */
	public static boolean isLocaleSupported(Locale locale) {
		if (locale == null) {
			return false;
		}
		for (Locale supported : getSupportedLocales()) {
			if (supported.getLanguage().equals(locale.getLanguage())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Jezyki z parametru SUPPORTED_LANGUAGES (rozdzielone srednikiem), w podanej kolejnosci.
	 */
	public static List<Locale> getSupportedLocales() {
		String param = SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
		if (StringUtils.isBlank(param)) {
			return Collections.singletonList(Locale.getDefault());
		}
		List<Locale> locales = new ArrayList<Locale>();
		for (String lang : param.split(";")) {
			if (StringUtils.isNotBlank(lang)) {
				locales.add(new Locale(lang.trim().toLowerCase()));
			}
		}
		return locales;
	}

	protected static Locale getRequestLocale(HttpServletRequest request) {
		if (request == null) {
			return Locale.getDefault();
		}
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute(SESSION_LOCALE_ATTRIBUTE) instanceof Locale) {
			return (Locale) session.getAttribute(SESSION_LOCALE_ATTRIBUTE);
		}
		return request.getLocale();
	}

	/**
	 * Pakiet z classpath; gdy go nie ma - pusty pakiet (wtedy zwracane sa klucze).
	 */
	protected static ResourceBundle loadBundle(String baseName, Locale locale, ClassLoader loader) {
		try {
			return ResourceBundle.getBundle(baseName, locale, loader);
		} catch (MissingResourceException e) {
			log.debug("Brak pakietu tlumaczen [" + baseName + "] dla jezyka [" + locale + "]");
			return EMPTY_BUNDLE;
		}
	}

	/**
	 * Pakiet z plikow baseName_jezyk.properties w katalogu directory.
	 */
	protected static ResourceBundle loadDirectoryBundle(String directory, String baseName, Locale locale) {
		if (StringUtils.isBlank(directory)) {
			return EMPTY_BUNDLE;
		}
		ClassLoader loader = DIRECTORY_LOADERS.computeIfAbsent(directory, dir -> {
			try {
				return new URLClassLoader(new URL[] { new File(dir).toURI().toURL() }, null);
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Niepoprawna sciezka pakietu tlumaczen: " + dir, e);
			}
		});
		return loadBundle(baseName, locale, loader);
	}

	private static final ResourceBundle EMPTY_BUNDLE = new ResourceBundle() {
		@Override
		protected Object handleGetObject(String key) {
			return null;
		}

		@Override
		public Enumeration<String> getKeys() {
			return Collections.emptyEnumeration();
		}
	};
}
