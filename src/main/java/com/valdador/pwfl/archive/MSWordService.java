package com.valdador.pwfl.archive;

import java.io.File;
import java.util.Map;

/**
 * Interfejs usługi służącej do wykonywania operacji na plikach Microsoft Word.
 */
public interface MSWordService {

	/**
	 * Metoda służąca do generowania plików o zadanym szablonie dla konkretnego procesu.
	 * @param template plik będący szablonem pliku Word
	 * @param processKey klucz procesu dla którego ma odbyć się generowanie pliku
	 * @param filenameIndexName nazwa indeksu będącego nazwą pliku
	 * @param fields mapa pola-wartość
	 * @param format format wyjściowego pliku
	 * @param filename nazwa pliku
	 */
	void generateForProcess(File template, String processKey, String filenameIndexName, Map<String, Object> fields, WordTemplateOutputFormat format, String filename);


}
