// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.XMLInterface;

/** Opens, updates and closes XPDL packages in the engine. */
public interface PackageAdministration {

	String[] getOpenedPackageIds() throws BaseException;

	boolean isPackageOpened(String pkgId) throws BaseException;

	void openPackage(String relativePath) throws BaseException, PackageInvalid, ExternalPackageInvalid;

	void updatePackage(String id, String relativePathToNewPackage) throws BaseException, PackageUpdateNotAllowed, PackageInvalid, ExternalPackageInvalid;

	void closePackage(String pkgId, String pkgVer) throws BaseException, PackageInUse, PackageHasActiveProcesses;

	void refreshXPDLCache() throws BaseException;

	XMLInterface getXMLInterface();
}
