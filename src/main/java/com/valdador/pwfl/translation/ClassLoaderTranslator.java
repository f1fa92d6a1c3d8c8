package com.valdador.pwfl.translation;

/**
 * Translator of the classes loaded by one class loader (a plugin's).
 */
public interface ClassLoaderTranslator extends Translator {

    ClassLoader translatedClassLoader();
}
