package com.valdador.pwfl.i18n.xpdl;

import java.util.List;

/**
 * Uzupelnia daty eksportu wersji pakietow XPDL.
 */
public interface ExportDateProvider {

	void fillExportDateData(List<PackageVersion> packageVersions);
}
