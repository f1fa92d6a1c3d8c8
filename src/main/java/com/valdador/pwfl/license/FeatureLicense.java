package com.valdador.pwfl.license;

/**
 * Wczytana licencja funkcji systemu.
 */
public interface FeatureLicense {

    /**
     * Wycofuje licencję funkcji.
     */
    void remove();
}
