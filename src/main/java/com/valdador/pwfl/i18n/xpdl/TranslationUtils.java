package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18Nxpdl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Pliki tlumaczen definicji procesow (xpdl_jezyk.properties w katalogu pakietu I18Nxpdl):
 * zapis tlumaczen wgrywanych z pakietem i przeladowanie pakietow tlumaczen.
 */
public class TranslationUtils {

	private static final Logger log = Logger.getLogger(TranslationUtils.class);

	private TranslationUtils() {
	}

	/**
	 * Zapewnia pliki tlumaczen dla wszystkich obslugiwanych jezykow i przeladowuje tlumaczenia.
	 */
	public static void updateTranslation() throws IOException {
		updateTranslation(false, Collections.emptyMap());
	}

	/**
	 * Zapisuje tlumaczenia (jezyk -> klucz -> wartosc) do plikow obslugiwanych jezykow.
	 *
	 * @param override
	 *            true - podane wartosci zastepuja istniejace; false - dopisywane sa tylko brakujace klucze
	 */
	public static void updateTranslation(boolean override, Map<Locale, Map<String, String>> translations)
			throws IOException {
		for (Map.Entry<Locale, File> entry : getSupportedTranslationsFiles().entrySet()) {
			Map<String, String> values = findForLanguage(translations, entry.getKey());
			File file = entry.getValue();
			Properties properties = load(file);
			boolean changed = !file.exists();
			for (Map.Entry<String, String> value : values.entrySet()) {
				if (value.getValue() != null && (override || !properties.containsKey(value.getKey()))) {
					properties.setProperty(value.getKey(), value.getValue());
					changed = true;
				}
			}
			if (changed) {
				store(file, properties);
				log.info("Zapisano plik tlumaczen " + file.getAbsolutePath());
			}
		}
		AbstractI18N.refresh();
	}

	/**
	 * Pliki tlumaczen definicji procesow dla jezykow obslugiwanych przez system (tylko, gdy znany jest
	 * katalog pakietu).
	 */
	public static Map<Locale, File> getSupportedTranslationsFiles() {
		Map<Locale, File> files = new LinkedHashMap<>();
		String bundlePath = I18Nxpdl.getBundlePath();
		if (StringUtils.isBlank(bundlePath)) {
			return files;
		}
		for (Locale locale : AbstractI18N.getSupportedLocales()) {
			files.put(locale, new File(bundlePath, I18Nxpdl.BUNDLE_NAME + "_" + locale.getLanguage() + ".properties"));
		}
		return files;
	}

	private static Map<String, String> findForLanguage(Map<Locale, Map<String, String>> translations, Locale locale) {
		if (translations == null) {
			return Collections.emptyMap();
		}
		for (Map.Entry<Locale, Map<String, String>> entry : translations.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null
					&& entry.getKey().getLanguage().equals(locale.getLanguage())) {
				return entry.getValue();
			}
		}
		return Collections.emptyMap();
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		if (file.exists()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				properties.load(in);
			}
		}
		return properties;
	}

	private static void store(File file, Properties properties) throws IOException {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		}
	}
}
