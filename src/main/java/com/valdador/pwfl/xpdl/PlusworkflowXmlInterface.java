package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.NotFoundException;

import org.enhydra.shark.api.RepositoryTransaction;

/**
 * Access to loaded XPDL packages, their processes and cached package file names.
 */
public interface PlusworkflowXmlInterface {

    /**
     * Makes the engine use the PlusWorkflow XML interface instead of its own; must run before the
     * engine is configured (see SharkOverwriteUtil#overwriteSharkEngineManagerInit).
     *
     * @param classPathClass class whose class path holds the engine classes
     */
    static void overwriteSharkXmlInterface(Class<?> classPathClass) throws NotFoundException, CannotCompileException {
        SharkOverwriteUtil.overwriteSharkEngineManagerInit(classPathClass);
    }

    /**
     * Gets all loaded versions of given package.
     *
     * @param packageId package id
     * @return all loaded packages with this id
     */
    Set<PackageDetails> getLoadedPackages(String packageId);

    /**
     * Gets all process definitions ids, grouped by package id and package version.
     *
     * @return map of process definitions keyed by package id and package version
     */
    Map<PackageDetailsKey, List<String>> getAllProcessDefinitionIds();

    /**
     * Returns details of given version of given package.
     *
     * @param packageId package id
     * @param packageVersion package version
     * @return details of package with given id and version
     */
    Optional<PackageDetails> getPackageDetails(String packageId, String packageVersion);

    /**
     * Gets details of all processes of latest version of package of given document with given name.
     *
     * @param packageId package id
     * @return details of all processes in package of last version of given packageId
     */
    List<ProcessDetails> getProcessDetails(String packageId);

    /**
     * Gets details of all processes of given version of package of given document with given name
     *
     * @param packageId package id
     * @param packageVersion package version
     * @return processes details
     */
    List<ProcessDetails> getProcessDetails(String packageId, String packageVersion);

    /**
     * Retrieves xpdl representation of package.
     *
     * @param packageId package id
     * @return xpdl representation of package
     */
    org.enhydra.shark.xpdl.elements.Package getPackageById(String packageId);

    /**
     * Gets xpdl representation of package with given id and version
     *
     * @param packageId package id
     * @param packageVersion package version
     * @return xpdl package representation
     */
    org.enhydra.shark.xpdl.elements.Package getPackageByIdAndVersion(String packageId, String packageVersion);

    /**
     * @param packageId package id
     * @return all versions of package with specified id
     */
    Collection<String> getAllPackageVersions(String packageId);

    /**
     * Finds xpdl of package for which process is for.
     *
     * @param processId process id
     * @return xpdl of package where process with given processId is
     */
    org.enhydra.shark.xpdl.elements.Package findPackageForProcess(String processId);

    /**
     * Finds package details for which given process id is used.
     *
     * @param processId process id
     * @return package details for which given process id is
     */
    PackageDetails findPackageDetailsForProcess(String processId);

    /**
     * Returns cached filename of package with specified id
     *
     * @param packageId
     * @return cached filename of package with specified id
     */
    String getPackageFileName(String packageId);

    /**
     * @return all package filenames
     */
    Collection<String> getAllPackageFilenames();

    /**
     * Caches specified filename for package.
     * Example:
     *  cacheFileName("wf_document_id", "/home/plusworkflow/pwfl/server/wf_document_id_1_0.xpdl")
     *
     * @param packageId
     * @param filename
     */
    void cacheFileName(String packageId, String filename);

    /**
     * Resolves package filenames and caches them.
     */
    void resolveAndCachePackagesFileNames();

    /**
     * Parse the document from given file, or from given XPDL text.
     *
     * @param toParse name of file with package, or the XPDL text
     * @param isFile specifies if toParse is a file name
     * @return the parsed package
     */
    org.enhydra.shark.xpdl.elements.Package parseDocument(String toParse, boolean isFile);

    /**
     * Called during XPDL cache synchronization with the engine's repository transaction; the
     * boolean result is passed back to the engine unchanged.
     */
    boolean synchronizePackages(RepositoryTransaction t);

    /**
     * Drops cached package data so it is loaded again on the next request.
     */
    void invalidateCache();
}
