package com.talrarex.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Szablony formularzy wersji pakietu: katalog forms/&lt;id pakietu&gt;/&lt;wersja&gt; w repozytorium XPDL.
 * Przy aktualizacji pakietu szablony przechodzą do nowej wersji, przy wyładowaniu wersji są usuwane.
 */
public class FormTemplateManager {

	private static Logger log = Logger.getLogger(FormTemplateManager.class);

	public static File getDirectory(String packageId, String packageVersion) {
		return new File(new File(new File(XpdlPackageManager.XPDL_REPOSITORY, "forms"), packageId), packageVersion);
	}

	/**
	 * Kopiuje szablony formularzy wersji fromPackage do wersji toPackage; brak szablonów nic nie zmienia.
	 */
	public static void updateForPackage(Package fromPackage, Package toPackage) throws IOException {
		File from = getDirectory(fromPackage.getId(), fromPackage.getInternalVersion());
		if (!from.isDirectory()) {
			return;
		}
		File to = getDirectory(toPackage.getId(), toPackage.getInternalVersion());
		log.info("Kopiowanie szablonów formularzy z " + from + " do " + to);
		FileUtils.copyDirectory(from, to);
	}

	/**
	 * Usuwa szablony formularzy wersji pakietu.
	 */
	public static void deleteForPackage(String packageId, String packageVersion) throws IOException {
		File directory = getDirectory(packageId, packageVersion);
		if (directory.exists()) {
			log.info("Usuwanie szablonów formularzy " + directory);
			FileUtils.deleteDirectory(directory);
		}
	}
}
