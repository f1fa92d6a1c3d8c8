/*
 * Stores and serves per-locale translation entries kept in the files that TranslationUtils lists.
 * Reading keeps only the files for the requested locales and parses each with the injected
 * TranslationOverrider. It then keeps the keys that start with the package's key prefix, giving
 * one map per locale.
 */
package com.valdador.pwfl.xpdl.translation;

import com.google.common.collect.Multimap;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.xpdl.TranslationOverrider;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;
import com.valdador.pwfl.xpdl.XpdlTranslationService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("xpdlTranslationService")
@Provides(XpdlTranslationService.class)
public class XpdlTranslationServiceImpl implements XpdlTranslationService {

	@Autowired
	private TranslationOverrider translationOverrider;
	
	public void addTranslations(Map<Locale, Map<String, String>> translations) throws Exception {
		TranslationUtils.updateTranslation(true, translations);
	}

	@Override
	public Map<Locale, Map<String, String>> getTranslations(String packageId, List<Locale> locales) {
		// Requested locales that have no translation file are simply absent from the result map.
		return TranslationUtils.getSupportedTranslationsFiles().entrySet().stream()
				.filter(localeFileEntry -> locales.contains(localeFileEntry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> getForFile(entry.getValue(), packageId))); 
	}
	
	@SneakyThrows
	private Map<String, String> getForFile(File file, String packageId) {
		// Entries are picked by a plain string prefix match on this key.
		final String patternForPackage = XpdlKey.forPackage(packageId).getKey();
		
		return getTranslationsForFile(file).entrySet().stream()
				.filter(entry -> entry.getKey().startsWith(patternForPackage))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	private Map<String, String> getTranslationsForFile(File file) throws IOException {
		if (file.exists()) {
			// A file may repeat a key, which gives several multimap entries, so they have to be
			// merged because toMap would otherwise throw on the duplicate key.
			Multimap<String, String> translations = translationOverrider.toProperties(file);
			return translations.entries().stream()
					.collect(Collectors.toMap(
							Map.Entry::getKey, 
							Map.Entry::getValue,
							(val1, val2) -> val2	// overriding, use last occurance as result
							));
		} else {
			// A missing file yields an empty map, so that locale maps to an empty result instead
			// of failing.
			return new HashMap<>();
		}
	}

}
