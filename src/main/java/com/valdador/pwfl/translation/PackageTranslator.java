package com.valdador.pwfl.translation;

import java.util.Set;

/**
 * Translator of the classes of given packages (and their subpackages).
 */
public interface PackageTranslator extends Translator {

    Set<String> translatedPackages();
}
