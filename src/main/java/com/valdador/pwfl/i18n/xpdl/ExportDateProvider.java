package com.valdador.pwfl.i18n.xpdl;

/**
 * Uzupelnia daty eksportu wersji pakietow XPDL.
 */
public interface ExportDateProvider {
}
