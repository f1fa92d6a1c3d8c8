// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.xpdl.elements.Package;

/** Opens XPDL files and texts and keeps the opened packages by id and version, in memory. */
public class XMLInterfaceForJDK13 implements XMLInterface {

	/** package id -> version -> package, in opening order */
	protected final Map<String, LinkedHashMap<String, Package>> packages = new LinkedHashMap<>();
	protected final Map<Package, String> fileOfPackage = new HashMap<>();
	protected final Map<String, Set<String>> parsingErrorMessages = new HashMap<>();
	protected boolean isValidationON = true;

	public void setValidation(boolean isActive) {
		this.isValidationON = isActive;
	}

	public void clearParserErrorMessages() {
		parsingErrorMessages.clear();
	}

	public Map<String, Set<String>> getParsingErrorMessages() {
		return parsingErrorMessages;
	}

	public synchronized boolean isPackageOpened(String pkgId) {
		return packages.containsKey(pkgId) && !packages.get(pkgId).isEmpty();
	}

	/** The last opened version of the package. */
	public synchronized Package getPackageById(String pkgId) {
		LinkedHashMap<String, Package> versions = packages.get(pkgId);
		if (versions == null || versions.isEmpty()) {
			return null;
		}
		Package last = null;
		for (Package p : versions.values()) {
			last = p;
		}
		return last;
	}

	public synchronized Package getPackageByIdAndVersion(String pkgId, String version) {
		LinkedHashMap<String, Package> versions = packages.get(pkgId);
		return versions == null ? null : versions.get(version);
	}

	public synchronized Package getPackageByFilename(String filename) {
		for (Map.Entry<Package, String> e : fileOfPackage.entrySet()) {
			if (e.getValue().equals(filename) || new File(e.getValue()).getName().equals(new File(filename).getName())) {
				return e.getKey();
			}
		}
		return null;
	}

	public Package getExternalPackageByRelativeFilePath(String relativePathToExtPkg, Package rootPkg) {
		String parent = getParentDirectory(rootPkg);
		File f = parent == null ? new File(relativePathToExtPkg) : new File(parent, relativePathToExtPkg);
		Package p = getPackageByFilename(f.getPath());
		return p != null ? p : getPackageById(XMLUtil.getExternalPackageId(relativePathToExtPkg));
	}

	public synchronized Collection<Package> getAllPackages() {
		List<Package> all = new ArrayList<>();
		for (LinkedHashMap<String, Package> versions : packages.values()) {
			all.addAll(versions.values());
		}
		return all;
	}

	public synchronized Collection<String> getAllPackageIds() {
		return new ArrayList<>(packages.keySet());
	}

	public synchronized Collection<String> getAllPackageVersions(String pkgId) {
		LinkedHashMap<String, Package> versions = packages.get(pkgId);
		return versions == null ? new ArrayList<>() : new ArrayList<>(versions.keySet());
	}

	public boolean doesPackageFileExists(String xmlFile) {
		return new File(xmlFile).isFile();
	}

	public String getParentDirectory(Package pkg) {
		String f = fileOfPackage.get(pkg);
		return f == null ? null : new File(f).getAbsoluteFile().getParent();
	}

	/** Opens an XPDL file and keeps the package (and, when asked, the external packages it names). */
	public synchronized Package openPackage(String pkgReference, boolean handleExternalPackages) {
		Package p = parseDocument(pkgReference, true);
		if (p == null) {
			return null;
		}
		register(p);
		fileOfPackage.put(p, pkgReference);
		if (handleExternalPackages) {
			for (Object o : p.getExternalPackages().toElements()) {
				String href = ((org.enhydra.shark.xpdl.elements.ExternalPackage) o).getHref();
				String parent = new File(pkgReference).getAbsoluteFile().getParent();
				File ext = new File(parent, href);
				String extId = XMLUtil.getExternalPackageId(href);
				p.addExternalPackageMapping(href, extId);
				if (!isPackageOpened(extId) && ext.isFile()) {
					openPackage(ext.getPath(), true);
				}
			}
		}
		return p;
	}

	/** Opens packages given as byte arrays (XPDL text); returns the first one. */
	public synchronized Package openPackagesFromStreams(List pkgContents, boolean isFileStream) throws Exception {
		Package first = null;
		for (Object o : pkgContents) {
			Package p = openPackageFromStream((byte[]) o, isFileStream);
			if (first == null) {
				first = p;
			}
		}
		return first;
	}

	public synchronized Package openPackageFromStream(byte[] pkgContent, boolean isFileStream) throws Exception {
		Package p;
		if (isFileStream) {
			p = XMLUtil.parsePackage(new String(pkgContent, java.nio.charset.StandardCharsets.UTF_8), false);
		} else {
			p = (Package) XMLUtil.deserialize(pkgContent);
		}
		register(p);
		return p;
	}

	/** Parses an XPDL file (isFile) or text; on failure the error is kept and null is returned. */
	public Package parseDocument(String toParse, boolean isFile) {
		try {
			return XMLUtil.parsePackage(toParse, isFile);
		} catch (Exception e) {
			String key = isFile ? toParse : "stream";
			parsingErrorMessages.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(String.valueOf(e.getMessage()));
			return null;
		}
	}

	/** Keeps a package (already parsed) as opened. */
	public synchronized void registerPackage(Package p) {
		register(p);
	}

	protected void register(Package p) {
		packages.computeIfAbsent(p.getId(), k -> new LinkedHashMap<>()).put(p.getInternalVersion(), p);
	}

	public synchronized Package closePackageVersion(String pkgId, String version) {
		LinkedHashMap<String, Package> versions = packages.get(pkgId);
		Package p = versions == null ? null : versions.remove(version);
		if (p != null) {
			fileOfPackage.remove(p);
		}
		return p;
	}

	public synchronized void closeAllPackages() {
		packages.clear();
		fileOfPackage.clear();
	}

	/** The Id attribute of the package in an XPDL file ("" when unreadable). */
	public String getIdFromFile(String xmlFile) {
		try {
			return XMLUtil.parsePackage(xmlFile, true).getId();
		} catch (Exception e) {
			return "";
		}
	}

	/** Makes this interface hold the packages the other one holds. */
	public synchronized void synchronizePackages(XMLInterface xmlInterface) {
		closeAllPackages();
		for (Package p : xmlInterface.getAllPackages()) {
			register(p);
		}
	}
}
