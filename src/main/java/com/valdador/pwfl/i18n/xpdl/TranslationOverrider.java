package com.valdador.pwfl.i18n.xpdl;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * Odczyt plikow tlumaczen definicji procesow z zachowaniem wszystkich wystapien klucza (w kolejnosci
 * z pliku), tak aby wywolujacy mogl wybrac wartosc nadpisujaca (pozniejsza linia nadpisuje wczesniejsza).
 */
@Component
public class TranslationOverrider {

	/**
	 * Wpisy pliku w formacie properties (jak {@link Properties#load(InputStream)}): klucz -> wartosci
	 * w kolejnosci wystapienia.
	 */
	public Multimap<String, String> toProperties(File file) throws IOException {
		ListMultimap<String, String> entries = LinkedListMultimap.create();
		Properties reader = new Properties() {
			@Override
			public synchronized Object put(Object key, Object value) {
				entries.put((String) key, (String) value);
				return super.put(key, value);
			}
		};
		try (InputStream in = Files.newInputStream(file.toPath())) {
			reader.load(in);
		}
		return entries;
	}
}
