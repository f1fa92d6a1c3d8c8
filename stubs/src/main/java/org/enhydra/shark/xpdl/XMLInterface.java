// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.xpdl.elements.Package;

/** Keeps the XPDL packages the engine has opened. */
public interface XMLInterface {

	void setValidation(boolean isActive);

	void clearParserErrorMessages();

	Map<String, Set<String>> getParsingErrorMessages();

	boolean isPackageOpened(String pkgId);

	Package getPackageById(String pkgId);

	Package getPackageByIdAndVersion(String pkgId, String version);

	Package getPackageByFilename(String filename);

	Collection<Package> getAllPackages();

	Collection<String> getAllPackageIds();

	Collection<String> getAllPackageVersions(String pkgId);

	Package openPackage(String pkgReference, boolean handleExternalPackages);

	Package openPackageFromStream(byte[] pkgContent, boolean isFileStream) throws Exception;

	Package parseDocument(String toParse, boolean isFile);

	Package closePackageVersion(String pkgId, String version);

	void closeAllPackages();

	String getIdFromFile(String xmlFile);

	void synchronizePackages(XMLInterface xmlInterface);
}
