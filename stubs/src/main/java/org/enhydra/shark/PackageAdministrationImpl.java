// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.ExternalPackageInvalid;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.api.client.wfservice.PackageUpdateNotAllowed;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.ExternalPackage;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Opens XPDL files of the package repository folder (EXTERNAL_PACKAGES_REPOSITORY) into the
 * package repository tables, as versions 1, 2, ..., and keeps the XML interface in step.
 */
public class PackageAdministrationImpl implements PackageAdministration {

	private static RepositoryPersistenceManagerImpl repository() {
		return (RepositoryPersistenceManagerImpl) SharkEngineManager.getInstance().getRepositoryPersistenceManager();
	}

	public XMLInterface getXMLInterface() {
		return SharkEngineManager.getInstance().getXMLInterface();
	}

	public String[] getOpenedPackageIds() throws BaseException {
		Collection<String> ids = getXMLInterface().getAllPackageIds();
		return ids.toArray(new String[0]);
	}

	/** Whether the package is loaded, or stored in the repository (then it is loaded now). */
	public boolean isPackageOpened(String pkgId) throws BaseException {
		if (getXMLInterface().isPackageOpened(pkgId)) {
			return true;
		}
		RepositoryTransaction t = null;
		try {
			t = SharkUtilities.createRepositoryTransaction();
			if (!repository().doesXPDLExist(t, pkgId)) {
				return false;
			}
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		} finally {
			SharkUtilities.releaseRepositoryTransaction(t);
		}
		refreshXPDLCache();
		return true;
	}

	static File packageFile(String relativePath) {
		File f = new File(relativePath);
		if (f.isAbsolute()) {
			return f;
		}
		String repo = Shark.getInstance().getProperties().getProperty("EXTERNAL_PACKAGES_REPOSITORY", ".");
		return new File(repo.replace("\"", ""), relativePath);
	}

	private static Package parse(File f) throws PackageInvalid {
		if (!f.isFile()) {
			throw new PackageInvalid("No XPDL file " + f);
		}
		try {
			return XMLUtil.parsePackage(f.getPath(), true);
		} catch (Exception e) {
			throw new PackageInvalid("Invalid XPDL " + f + ": " + e.getMessage());
		}
	}

	public void openPackage(String relativePath) throws BaseException, PackageInvalid, ExternalPackageInvalid {
		File f = packageFile(relativePath);
		Package p = parse(f);
		RepositoryTransaction t = null;
		try {
			t = SharkUtilities.createRepositoryTransaction();
			store(t, f, p, true);
			SharkUtilities.synchronizeXPDLCache(t);
			SharkUtilities.commitRepositoryTransaction(t);
		} catch (BaseException | PackageInvalid | ExternalPackageInvalid e) {
			SharkUtilities.rollbackRepositoryTransaction(t, e);
			throw e;
		} catch (Exception e) {
			BaseException be = new BaseException(e.getMessage(), e);
			SharkUtilities.rollbackRepositoryTransaction(t, be);
			throw be;
		} finally {
			SharkUtilities.releaseRepositoryTransaction(t);
		}
	}

	/** Stores the package (and, for a new one, the external packages it names that the repository lacks). */
	private void store(RepositoryTransaction t, File f, Package p, boolean mustBeNew) throws Exception {
		RepositoryPersistenceManagerImpl repo = repository();
		if (mustBeNew && repo.doesXPDLExist(t, p.getId())) {
			throw new PackageInvalid("Package " + p.getId() + " is already open; update it instead");
		}
		for (Object o : p.getExternalPackages().toElements()) {
			String href = ((ExternalPackage) o).getHref();
			String extId = XMLUtil.getExternalPackageId(href);
			p.addExternalPackageMapping(href, extId);
			if (!repo.doesXPDLExist(t, extId)) {
				File ext = new File(f.getAbsoluteFile().getParentFile(), href);
				Package ep;
				try {
					ep = parse(ext);
				} catch (PackageInvalid e) {
					throw new ExternalPackageInvalid(e.getMessage());
				}
				store(t, ext, ep, true);
			}
		}
		String version = repo.getNextVersion(t, p.getId());
		p.setInternalVersion(version);
		repo.uploadXPDL(t, p.getId(), version, Files.readAllBytes(f.toPath()), XMLUtil.serialize(p));
	}

	public void updatePackage(String id, String relativePathToNewPackage) throws BaseException, PackageUpdateNotAllowed, PackageInvalid, ExternalPackageInvalid {
		File f = packageFile(relativePathToNewPackage);
		Package p = parse(f);
		if (!p.getId().equals(id)) {
			throw new PackageUpdateNotAllowed("The file holds package " + p.getId() + ", not " + id);
		}
		RepositoryTransaction t = null;
		try {
			t = SharkUtilities.createRepositoryTransaction();
			if (!repository().doesXPDLExist(t, id)) {
				throw new PackageUpdateNotAllowed("Package " + id + " is not open");
			}
			store(t, f, p, false);
			SharkUtilities.synchronizeXPDLCache(t);
			SharkUtilities.commitRepositoryTransaction(t);
		} catch (BaseException | PackageUpdateNotAllowed | PackageInvalid | ExternalPackageInvalid e) {
			SharkUtilities.rollbackRepositoryTransaction(t, e);
			throw e;
		} catch (Exception e) {
			BaseException be = new BaseException(e.getMessage(), e);
			SharkUtilities.rollbackRepositoryTransaction(t, be);
			throw be;
		} finally {
			SharkUtilities.releaseRepositoryTransaction(t);
		}
	}

	/** Removes a package version that no process uses. */
	public void closePackage(String pkgId, String pkgVer) throws BaseException, PackageInUse, PackageHasActiveProcesses {
		try {
			Tx.write(st -> {
				java.util.Map<String, Object> r = WfEngine.one(st, "SELECT count(*) AS n, sum(CASE WHEN p.state IN (?, ?, ?) THEN 1 ELSE 0 END) AS open FROM processes p "
						+ "JOIN processdefinitions d ON d.objectid = p.processdefinition WHERE d.packageid = ? AND d.processdefinitionversion = ?",
						WfEngine.processStateNo(WfEngine.OPEN_RUNNING), WfEngine.processStateNo(WfEngine.NOT_STARTED), WfEngine.processStateNo(WfEngine.SUSPENDED), pkgId, pkgVer);
				if (WfEngine.lng(r.get("open")) > 0) {
					throw new PackageHasActiveProcesses("Package " + pkgId + " version " + pkgVer + " has open processes");
				}
				if (WfEngine.lng(r.get("n")) > 0) {
					throw new PackageInUse("Package " + pkgId + " version " + pkgVer + " has processes");
				}
				return null;
			});
		} catch (BaseException | PackageInUse | PackageHasActiveProcesses e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		}
		RepositoryTransaction t = null;
		try {
			t = SharkUtilities.createRepositoryTransaction();
			repository().deleteXPDL(t, pkgId, pkgVer);
			SharkUtilities.commitRepositoryTransaction(t);
			getXMLInterface().closePackageVersion(pkgId, pkgVer);
		} catch (Exception e) {
			BaseException be = new BaseException(e.getMessage(), e);
			SharkUtilities.rollbackRepositoryTransaction(t, be);
			throw be;
		} finally {
			SharkUtilities.releaseRepositoryTransaction(t);
		}
	}

	public void refreshXPDLCache() throws BaseException {
		RepositoryTransaction t = null;
		try {
			t = SharkUtilities.createRepositoryTransaction();
			SharkUtilities.synchronizeXPDLCache(t);
			SharkUtilities.commitRepositoryTransaction(t);
		} catch (Exception e) {
			BaseException be = new BaseException(e.getMessage(), e);
			SharkUtilities.rollbackRepositoryTransaction(t, be);
			throw be;
		} finally {
			SharkUtilities.releaseRepositoryTransaction(t);
		}
	}
}
