/*
 * Serves XPDL workflow packages and their derived details from the repository database instead of
 * from files, and keeps parsed packages, package details, file-name-to-id entries and
 * process-to-package keys in in-memory caches. Reads go through the find helpers: findPackage and
 * findPackageDetails first confirm in a transaction that the package id and version still exist,
 * and drop the cached entry if not, while the Unsafe variants read the cache directly. Cache
 * loaders parse the stored bytes into a read-only Package, then build PackageDetails from it plus
 * the XPDL upload time. Process lookups prefer a package whose newest version holds the process,
 * then fall back to any package holding it. A separate path scans the on-disk repository directory
 * to map package ids to .xpdl file names.
 */
package com.valdador.pwfl.xpdl;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;
import com.valdador.pwfl.xpdl.util.PackageNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.EntityNotFoundRepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.repositorypersistence.HibernateRepositoryTransaction;
import org.enhydra.shark.repositorypersistence.data.XPDL;
import org.enhydra.shark.xpdl.XMLInterface;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.ExternalPackage;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;

import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;

/**
 * Version of xml interface which reads packages from the repository.
 *
 * Many objects are cached by memory cache since they don't change very often.
 */
@Slf4j
public class DistributedXmlInterface extends XMLInterfaceForJDK13 implements PlusworkflowXmlInterface {

    /**
     * One static factory backs the caches of every instance; each cache below is created through
     * it with its own SystemCacheId and config.
     */
    private static final CacheFactory cacheFactory = new GuavaCacheFactory();

    /**
     * Group 1 captures the quoted value of the last Id=" on a line that contains xpdl:Package,
     * because the leading .* is greedy. For example, <xpdl:Package Id="orders" Name="Orders">
     * yields orders.
     */
    private final Pattern xpdlPackageIdRegex = Pattern.compile("xpdl:Package.*Id=\"(.*?)\"");

    /**
     *  Direct package cache - cached packages might not exist in database anymore
     */
    private final PlusWorkflowCache<PackageDetailsKey, Package> packageCache =
            cacheFactory.createInMemoryCache(
                    SystemCacheId.XML_PACKAGE_CACHE,
                    InMemoryCacheConfig.<PackageDetailsKey, Package>builder()
                            .expireAfterWrite(Duration.ofHours(1))
                            .maximumSize(50)
                            .loadFunction(key -> loadPackage(key))
                            .build()
            );

    /**
     * Package details: information about processes and names exposed to the outside world.
     */
    private final PlusWorkflowCache<PackageDetailsKey, PackageDetails> packageDetailsCache =
            cacheFactory.createInMemoryCache(
                    SystemCacheId.XML_PACKAGE_DETAILS_CACHE,
                    InMemoryCacheConfig.<PackageDetailsKey, PackageDetails>builder()
                            .expireAfterWrite(Duration.ofDays(1))
                            .loadFunction(key -> loadPackageDetailsSafely(key))
                            .build()
            );

    /**
     * Keyed by the path string passed to getIdFromFile; each value records the package id and the
     * file's modification time at load. getIdFromFile compares that time against the file on every
     * call, so a changed or deleted file is reloaded or evicted before the one-day expiry.
     */
    private final PlusWorkflowCache<String, XmlFileEntry> filenameToPackageIdCache =
            cacheFactory.createInMemoryCache(
                    SystemCacheId.XML_FILENAME_TO_PACKAGE_ID_CACHE,
                    InMemoryCacheConfig.<String, XmlFileEntry>builder()
                            .expireAfterWrite(Duration.ofDays(1))
                            .loadFunction(filename -> loadXmlFileEntry(filename))
                            .build()
            );

    /**
     * Turns a parsed Package into the list of ProcessDetails stored inside PackageDetails.
     */
    private final XmlInterfaceHelper xmlInterfaceHelper = new XmlInterfaceHelper();

    /**
     * Runs repository work in a transaction. The lambdas below cast the transaction to
     * HibernateRepositoryTransaction to reach the Hibernate Session for queries.
     */
    private final RepositoryTransactionWrapper transactionWrapper = new RepositoryTransactionWrapper();

    /*
     * Caches for searching for processes.
     */

    private final PlusWorkflowCache<String, Optional<PackageDetailsKey>> processDefIdToNewestPackageKeyFromNewestPackagesCache =
            cacheFactory.createInMemoryCache(
                    SystemCacheId.XML_PROCESS_DEF_ID_TO_NEWEST_PACKAGE_KEY_CACHE,
                    InMemoryCacheConfig.<String, Optional<PackageDetailsKey>>builder()
                            .refreshAfterWrite(Duration.ofSeconds(5))
                            .expireAfterWrite(Duration.ofMinutes(10))
                            .loadFunction(id -> {
                                String processDefinitionId = id;
                                // The loader result is an Optional, so an empty result is stored
                                // like any other value. A process with no matching package stays
                                // unresolved until the 5-second refresh or the 10-minute expiry.
                                return transactionWrapper.doInHibernateTransaction(tx -> {
                                    HibernateRepositoryTransaction hibernateTx = (HibernateRepositoryTransaction) tx;
                                    Session session = hibernateTx.getSession();

                                    // Only the first query is used here: it looks for a package
                                    // whose highest version contains the process.
                                    return getPackageKeyFromNewestPackagesContainingProcessDefId(session, processDefinitionId);
                                });
                            })
                            .build()
            );

    /**
     * Fallback cache for findPackageForProcess and findPackageDetailsForProcess. It is consulted
     * only when the newest-version lookup gives no usable result, and it has the same refresh and
     * expiry timings.
     */
    private final PlusWorkflowCache<String, Optional<PackageDetailsKey>> processDefIdToAnyNewestPackageKeyCache =
            cacheFactory.createInMemoryCache(
                    SystemCacheId.XML_PROCESS_DEF_ID_TO_ANY_NEWEST_PACKAGE_KEY_CACHE,
                    InMemoryCacheConfig.<String, Optional<PackageDetailsKey>>builder()
                            .refreshAfterWrite(Duration.ofSeconds(5))
                            .expireAfterWrite(Duration.ofMinutes(10))
                            .loadFunction(id -> {
                                String processDefinitionId = id;
                                return transactionWrapper.doInHibernateTransaction(tx -> {
                                    HibernateRepositoryTransaction hibernateTx = (HibernateRepositoryTransaction) tx;
                                    Session session = hibernateTx.getSession();

                                    // Uses the second query, which accepts older versions of a
                                    // package as long as they contain the process.
                                    return getAnyNewestPackageKeyContainingProcessDefId(session, processDefinitionId);
                                });
                            })
                            .build()
            );

    /**
     * Loader of packageCache. When the repository has no bytes for the key, it throws
     * PackageNotFoundException, which findInCacheUnsafe turns into an empty Optional.
     */
    private Package loadPackage(PackageDetailsKey key) {
        log.info("Loading package from database {}", key);
        byte[] xpdlContent = loadPackageBytes(key)
                .orElseThrow(() -> new PackageNotFoundException(String.format("Package %s returned null, probably was closed by other node", key)));

        String xpdlString = new String(xpdlContent, StandardCharsets.UTF_8);

        // the content is parsed as a string, not as a file path
        boolean isXpdlFile = false;
        // Parsing runs through the inherited parser, so any validation setting and parser error
        // messages of this interface apply here too.
        Package packageObj = parseDocument(xpdlString, isXpdlFile);

        // setting resolved external packages mapping
        for (Object externalPackageObj : packageObj.getExternalPackages().toElements()) {
            ExternalPackage externalPackage = (ExternalPackage) externalPackageObj;
            String pathToExtPackage = externalPackage.getHref();

            // Each href of the external package list is resolved to an id. A mapping already
            // present in the package is kept, and only missing ones are derived from the href and
            // registered.
            String extPackageId = packageObj.getExternalPackageId(pathToExtPackage);
            if (extPackageId == null) {
                extPackageId = XMLUtil.getExternalPackageId(pathToExtPackage);
                packageObj.addExternalPackageMapping(pathToExtPackage, extPackageId);
            }
        }

        // The version comes from the cache key rather than the XML, and the package is frozen as
        // read-only before its internal caches are built. Cached instances are shared between
        // callers.
        packageObj.setInternalVersion(key.getPackageVersion());
        packageObj.setReadOnly(true);
        packageObj.initCaches();

        // Runs last, after initCaches, on the fully prepared package.
        optimizeMemoryUsage(packageObj);
        return packageObj;
    }

    /**
     * SneakyThrows lets checked exceptions from the transaction wrapper pass through without a
     * throws clause.
     */
    @SneakyThrows
    private Optional<byte[]> loadPackageBytes(PackageDetailsKey key) {
        return transactionWrapper.doInHibernateTransaction(tx -> {
            try {
                // Both a null result and a missing entity become an empty Optional, so loadPackage
                // sees one "not found" case.
                byte[] xpdlBytes = getRepository().getXPDL(tx, key.getPackageId(), key.getPackageVersion());
                return Optional.ofNullable(xpdlBytes);
            } catch (EntityNotFoundRepositoryException e) {
                log.trace("Could not find xpdl bytes entity", e);
                return Optional.empty();
            }
        });
    }

    /**
     * Method used by cache to load details
     */
    private PackageDetails loadPackageDetailsSafely(PackageDetailsKey key) {
        return loadPackageDetails(key, true);
    }

    /**
     * Direct method to load package details via hibernate.
     * Could lead to another cache load - an anti-pattern
     */
    private PackageDetails loadPackageDetailsUnsafe(PackageDetailsKey key) {
        return loadPackageDetails(key, false);
    }

    /**
     * With safeRead true, the package is fetched through findPackage, which checks existence first
     * and then reads packageCache. With false, it reads packageCache directly. Either way a
     * missing package ends in PackageNotFoundException, thrown inside the transaction.
     */
    private PackageDetails loadPackageDetails(PackageDetailsKey key, boolean safeRead) {
        return transactionWrapper.doInHibernateTransaction(tx -> {
            log.info("Loading package details from database {}", key);

            HibernateRepositoryTransaction hibernateTx = (HibernateRepositoryTransaction) tx;
            Session session = hibernateTx.getSession();

            Function<PackageDetailsKey, Optional<Package>> findPackageMethod = safeRead
                    ? this::findPackage : this::findPackageUnsafe;

            Package pkg = findPackageMethod.apply(key)
                    .orElseThrow(() -> new PackageNotFoundException(String.format("Package %s returned null for package details, probably was closed by other node", key)));
            String packageId = key.getPackageId();
            String packageVersion = key.getPackageVersion();

            // The upload time comes from the XPDL row, not from the parsed package, so a second
            // query runs in the same session.
            XPDL xpdlEntity = getXPDLEntity(session, packageId, packageVersion);
            List<ProcessDetails> processDetails = xmlInterfaceHelper.getAllProcessDetails(pkg);
            return new PackageDetails(pkg, xpdlEntity.getXpdlUploadTime().toLocalDateTime(), processDetails);
        });
    }

    /**
     * HQL lookup by id and version; throws a plain Exception when no row matches.
     */
    private XPDL getXPDLEntity(Session session, String xpdlId, String xpdlVersion) throws Exception {
        return session
                .createQuery("from XPDL where xpdlId = :xpdlId and xpdlVersion = :xpdlVersion", XPDL.class)
                .setParameter("xpdlId", xpdlId)
                .setParameter("xpdlVersion", xpdlVersion)
                .uniqueResultOptional().orElseThrow(() -> new Exception(String.format("Could not find xpdl by id %s and version %s", xpdlId, xpdlVersion)));
    }

    /**
     * Loader of filenameToPackageIdCache. For a missing file, getIdFromFileSimple returns "" and
     * File.lastModified returns 0, giving the entry ("", 0).
     */
    private XmlFileEntry loadXmlFileEntry(String filename) {
        String packageId = getIdFromFileSimple(filename);
        File xmlFile = new File(filename);

        return new XmlFileEntry(packageId, xmlFile.lastModified());
    }

    private String getIdFromFileSimple(String xmlFile) {
        // Only the first 10 lines are scanned, so a package element that starts later is not
        // found.
        try (Stream<String> lines = Files.lines(Paths.get(xmlFile), StandardCharsets.UTF_8)) {
            Optional<String> extractedPackageId = lines
                    .limit(10)
                    .map(xpdlPackageIdRegex::matcher)
                    // check if match
                    .filter(Matcher::find)
                    // get the matched string
                    .map(matcher -> matcher.group(1))
                    .filter(Objects::nonNull)
                    .findFirst();

            if (extractedPackageId.isPresent()) {
                return extractedPackageId.get();
            } else {
                log.trace("Could not find package id in xpdl file [{}] in fist 10 lines of the file, returning empty string", xmlFile);
                return "";
            }
        } catch (Exception e) {
            // Any read failure, such as a missing path or malformed UTF-8, is logged at trace
            // level and turned into "", the same value as "no id found".
            log.trace("Error occurred while reading package id from xpdl file [{}], returning empty string", xmlFile, e);
            return "";
        }
    }

    @Override
    public void setValidation(boolean isActive) {
        super.setValidation(isActive);
    }

    @Override
    public void clearParserErrorMessages() {
        super.clearParserErrorMessages();
    }

    /**
     * True when the repository holds any version of this package id; no version is checked.
     */
    public boolean isPackageOpened(String pkgId){
        return transactionWrapper.doInHibernateTransaction(tx-> {
            return getRepository().doesXPDLExist(tx, pkgId);
        });
    }

    /**
     * Resolves the repository's current version and then goes through the existence-checked
     * package lookup. Returns null when either step finds nothing.
     */
    @Override
    public Package getPackageById(String pkgId) {
        return findCurrentVersion(pkgId)
                .map(currentVersion -> getPackageByIdAndVersion(pkgId, currentVersion))
                .orElse(null);
    }

    private Optional<String> findCurrentVersion(String pkgId) {
        return transactionWrapper.doInHibernateTransaction(tx -> {
            try {
                return Optional.ofNullable(getRepository().getCurrentVersion(tx, pkgId));
            } catch (EntityNotFoundRepositoryException e) {
                // A missing entity is treated like an absent current version rather than as an
                // error.
                return Optional.empty();
            }
        });
    }

    @Override
    public Package getPackageByIdAndVersion(String pkgId, String version) {
        return findPackage(new PackageDetailsKey(pkgId, version)).orElse(null);
    }

    /**
     * Matches the exact file name (not a path) against the directory scan, then loads the current
     * version of the package with that id. The directory is rescanned on each call.
     */
    public Package getPackageByFilename(String filename) {
        final Map<String, String> packageIdToFilenameLookup = createPackageIdToFilenameLookup();
        return packageIdToFilenameLookup.entrySet().stream()
                .filter(entry -> entry.getValue().equals(filename))
                .map(Map.Entry::getKey)
                .findFirst()
                .flatMap(packageId -> Optional.ofNullable(getPackageById(packageId)))
                .orElse(null);
    }

    @Override
    public Package getExternalPackageByRelativeFilePath(String relativePathToExtPkg, Package rootPkg) {
        return super.getExternalPackageByRelativeFilePath(relativePathToExtPkg, rootPkg);
    }

    /**
     * Returns "" when no .xpdl file in the repository directory carries this package's id.
     */
    public String getAbsoluteFilePath(Package pkg) {
        final Map<String, String> packageIdToFilenameLookup = createPackageIdToFilenameLookup();
        final String fileName = packageIdToFilenameLookup.get(pkg.getId());
        if (fileName == null) {
            return "";
        } else {
            // The stored name already ends in .xpdl, so it is used as is.
            return XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator + fileName;
        }
    }

    /**
     * Always throws, whatever the repository holds.
     */
    public Collection<Package> getAllPackages() {
        throw new UnsupportedOperationException("Getting all package is unsupported due to risk of heap size error.");
    }

    public Collection<String> getAllPackageIds() {
        return transactionWrapper.doInHibernateTransaction(tx -> {
            var existingXPDLIds = getRepository().getExistingXPDLIds(tx);

            return existingXPDLIds;
        });
    }

    @Override
    public Collection<String> getAllPackageVersions(String pkgId) {
        return transactionWrapper.doInHibernateTransaction(tx -> {
            List<String> xpdlVersions = getRepository().getXPDLVersions(tx, pkgId);

            return xpdlVersions;
        });
    }

    /**
     * The first step uses findPackageUnsafe, with no existence check, on the cached key. The
     * fallback goes through getPackageByIdAndVersion, which does check existence.
     */
    @Override
    public Package findPackageForProcess(String processDefinitionId) {
        /* We try to find process definition in any of the newest packages
           in case there is no process definition in any of those packages we return
           any package which contains this process definition.
        */

        Optional<PackageDetailsKey> newestPackageKeyFromNewestPackagesOpt = processDefIdToNewestPackageKeyFromNewestPackagesCache.getUnchecked(processDefinitionId);
        Optional<Package> packageFromNewestPackagesContainingProcessDefId = newestPackageKeyFromNewestPackagesOpt.flatMap(this::findPackageUnsafe);
        if (packageFromNewestPackagesContainingProcessDefId.isPresent()) {
            return packageFromNewestPackagesContainingProcessDefId.get();
        }

        Optional<PackageDetailsKey> anyNewestPackageKeyContainingProcessDefIdOpt = processDefIdToAnyNewestPackageKeyCache.getUnchecked(processDefinitionId);
        if (anyNewestPackageKeyContainingProcessDefIdOpt.isPresent()) {
            PackageDetailsKey key = anyNewestPackageKeyContainingProcessDefIdOpt.get();
            log.info("Process {} doesn't exist in any latest package. Returning package {}", processDefinitionId, key);

            return getPackageByIdAndVersion(key.getPackageId(), key.getPackageVersion());
        }

        log.warn("Process {} doesn't exist in any package", processDefinitionId);
        return null;
    }

    /**
     * Mirrors findPackageForProcess, but returns PackageDetails. The fallback returns null when
     * getPackageDetails finds the package gone.
     */
    @Override
    public PackageDetails findPackageDetailsForProcess(String processDefinitionId) {
        /* We try to find process definition in any of the newest packages
           in case there is no process definition in any of those packages we return
           any package which contains this process definition.
        */

        Optional<PackageDetailsKey> newestPackageKeyFromNewestPackagesOpt = processDefIdToNewestPackageKeyFromNewestPackagesCache.getUnchecked(processDefinitionId);
        Optional<PackageDetails> packageDetailsFromNewestPackagesContainingProcessDefId = newestPackageKeyFromNewestPackagesOpt.flatMap(this::findPackageDetailsUnsafe);
        if (packageDetailsFromNewestPackagesContainingProcessDefId.isPresent()) {
            return packageDetailsFromNewestPackagesContainingProcessDefId.get();
        }

        Optional<PackageDetailsKey> anyNewestPackageKeyContainingProcessDefIdOpt = processDefIdToAnyNewestPackageKeyCache.getUnchecked(processDefinitionId);
        if (anyNewestPackageKeyContainingProcessDefIdOpt.isPresent()) {
            PackageDetailsKey key = anyNewestPackageKeyContainingProcessDefIdOpt.get();
            log.info("Process {} doesn't exist in any latest package details. Returning package details {}", processDefinitionId, key);

            return getPackageDetails(key.getPackageId(), key.getPackageVersion()).orElse(null);
        }

        log.warn("Process {} doesn't exist in any package details", processDefinitionId);
        return null;
    }

    /**
     * The subquery takes, for each package, its highest version by numeric value. The join keeps
     * only packages whose highest version contains the given process. For example, with package P
     * at versions "2" and "10", only rows of version "10" are considered, so a process present
     * only in "2" gives no result here.
     */
    private Optional<PackageDetailsKey> getPackageKeyFromNewestPackagesContainingProcessDefId(Session session, String processDefinitionId) {
        // Finding newest package with process definition inside
        NativeQuery<Object[]> query = session.createNativeQuery("" +
                "select innerSql.packageId, innerSql.processDefinitionVersion from (" +
                "  select " +
                "    innerPd.packageid packageId, " +
                "    cast(max(cast(innerPd.processdefinitionversion as numeric)) as varchar(255)) processDefinitionVersion " +
                "  from processdefinitions innerPd " +
                "  group by innerPd.packageid" +
                ") innerSql " +
                "join processdefinitions pd on innerSql.packageId = pd.packageid and innerSql.processDefinitionVersion = pd.processdefinitionversion " +
                "where pd.processdefinitionid = :processDefinitionId");

        // setMaxResults(1) caps the result at one row, so uniqueResultOptional does not fail when
        // several packages qualify.
        return query
                .setParameter("processDefinitionId", processDefinitionId)
                .setMaxResults(1)
                .uniqueResultOptional()
                .map(processDefinitionRow -> new PackageDetailsKey((String) processDefinitionRow[0], (String) processDefinitionRow[1]));
    }

    /**
     * Here the subquery is already filtered by process id, so for each package it picks the
     * highest version that contains the process. In the P example, a process present only in
     * version "2" yields key (P, "2").
     */
    private Optional<PackageDetailsKey> getAnyNewestPackageKeyContainingProcessDefId(Session session, String processDefinitionId) {
        // Finding newest package containing process definition
        NativeQuery<Object[]> query = session.createNativeQuery("" +
                "select innerSql.packageId, innerSql.processDefinitionVersion from (" +
                "  select " +
                "    innerPd.packageid packageId, " +
                "    cast(max(cast(innerPd.processdefinitionversion as numeric)) as varchar(255)) processDefinitionVersion " +
                "  from processdefinitions innerPd " +
                "  where innerPd.processdefinitionid = :processDefinitionId " +
                "  group by innerPd.packageid" +
                ") innerSql " +
                "join processdefinitions pd on innerSql.packageId = pd.packageid and innerSql.processDefinitionVersion = pd.processdefinitionversion " +
                "where pd.processdefinitionid = :processDefinitionId");

        return query
                .setParameter("processDefinitionId", processDefinitionId)
                .setMaxResults(1)
                .uniqueResultOptional()
                .map(processDefinitionRow -> new PackageDetailsKey((String) processDefinitionRow[0], (String) processDefinitionRow[1]));
    }

    /**
     * Values come from a fresh directory scan; the result is a copy the caller may change.
     */
    @Override
    public Collection<String> getAllPackageFilenames() {
        final Map<String, String> packageIdToFilename = createPackageIdToFilenameLookup();
        return new ArrayList<>(packageIdToFilename.values());
    }

    /**
     * Rebuilt from disk on each call. Ids are read through getIdFromFile, so unchanged files reuse
     * their cached id instead of being read again.
     */
    private Map<String, String> createPackageIdToFilenameLookup() {
        log.info("Mapping loaded packages with theirs file names.");
        // The extension check is case-insensitive, so names like A.XPDL are included.
        final File[] files = XpdlPackageManager.XPDL_REPOSITORY.listFiles((file1, name) -> name.toLowerCase().endsWith(".xpdl"));
        final String xpdlFilenames = Arrays.stream(files)
                                           .map(File::getName)
                                           .collect(Collectors.joining(", "));
        log.info("Found {} xpdl files: {}", files.length, xpdlFilenames);

        final Map<String, String> packageIdToFilename = new HashMap<>();

        for (final File file : files) {
            final String fileName = file.getName();

            final String packageId = getIdFromFile(file.getAbsolutePath());
            // put returns the earlier file name for the same id. Two different files with the same
            // package id make the whole lookup fail with a RuntimeException naming the directory
            // and the id.
            final String oldFileName = packageIdToFilename.put(packageId, fileName);
            if (oldFileName != null && !oldFileName.equals(fileName)) {
                throw new RuntimeException(String.format("Katalog repozytorium: [%s] zawiera powtórzenia id pakietu. Katalog ten może zawierać jedynie 1 plik o rozszerzeniu .xpdl z id [%s]",
                                                         XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH,
                                                         packageId));
            }
        }

        log.info("Resolved mappings: {}", StringUtils.join(packageIdToFilename));
        return packageIdToFilename;
    }

    @Override
    public boolean doesPackageFileExists(String xmlFile) {
        return super.doesPackageFileExists(xmlFile);
    }

    @Override
    public String getParentDirectory(Package pkg) {
        return super.getParentDirectory(pkg);
    }

    @Override
    public Package openPackage(String pkgReference, boolean handleExternalPackages) {
        return super.openPackage(pkgReference, handleExternalPackages);
    }

    @Override
    public Package openPackagesFromStreams(
            List pkgContents, boolean isFileStream) throws Exception {
        return super.openPackagesFromStreams(pkgContents, isFileStream);
    }

    /**
     * With isFileStream true, the bytes are read as UTF-8 XPDL text and parsed. Otherwise they are
     * treated as a serialized Package object and cast.
     */
    public Package openPackageFromStream(
            byte[] pkgContent, boolean isFileStream)
            throws Exception {
        if (isFileStream) {
            String xpdl = new String(pkgContent, StandardCharsets.UTF_8);
            return parseDocument(xpdl, false);
        }
        return (Package) XMLUtil.deserialize(pkgContent);
    }

    @Override
    public Package parseDocument(String toParse, boolean isFile) {
        return super.parseDocument(toParse, isFile);
    }

    @Override
    public Map<String,Set<String>> getParsingErrorMessages() {
        return super.getParsingErrorMessages();
    }

    /**
     * No-op returning an empty list; nothing is removed from the repository or the caches.
     */
    public List<Package> closePackages(String pkgId) {
        return new ArrayList<>();
    }

    /**
     * No-op returning null.
     */
    public Package closePackageVersion(String pkgId, String version) {
        return null;
    }

    public void closeAllPackages() {
    }

    /**
     * Returns "" for a file that no longer exists, after evicting its entry. Otherwise it returns
     * the cached id while the modification time matches, or reloads the entry when it differs.
     */
    public String getIdFromFile(String xmlFilePath) {
        // The lookup runs before the existence check, so a missing path is first loaded as ("", 0)
        // and then evicted below.
        final XmlFileEntry xmlFileEntry = filenameToPackageIdCache.getUnchecked(xmlFilePath);
        final File xmlFile = new File(xmlFilePath);

        if (!xmlFile.exists()) {
            log.info("Invalidating xml interface filename cache by key [{}] due to no longer existing file", xmlFilePath);
            filenameToPackageIdCache.invalidate(xmlFilePath);
            return "";
        }

        final long lastModified = xmlFile.lastModified();
        // For example, an entry stored with time 1000 against a file now reporting 1005 takes the
        // else branch and the id is re-read from the file.
        if (xmlFileEntry.lastModified() == lastModified) {
            return xmlFileEntry.packageId();
        } else {
            log.info("Invalidating xml interface filename cache by key [{}] due to modified file", xmlFilePath);
            filenameToPackageIdCache.invalidate(xmlFilePath);
            // force reload of the invalidated entry
            XmlFileEntry newXmlFileEntry = filenameToPackageIdCache.getUnchecked(xmlFilePath);
            // The reloaded entry carries the new modification time, so the next call with an
            // unchanged file hits the cache.
            return newXmlFileEntry.packageId();
        }
    }

    public void synchronizePackages(XMLInterface xmlInterface) {
    }

    /**
     * Lists every stored version of the package and loads details for each through the unchecked
     * path. Versions whose package cannot be found are dropped, so the set may be smaller than the
     * version list.
     */
    @Override
    public Set<PackageDetails> getLoadedPackages(String packageId) {
        return transactionWrapper.doInHibernateTransaction(tx -> {
            List<String> xpdlVersions = getRepository().getXPDLVersions(tx, packageId);

            return xpdlVersions.stream()
                    .map(xpdlVersion -> findPackageDetailsUnsafe(new PackageDetailsKey(packageId, xpdlVersion)))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toSet());
        });
    }

    @Override
    public Map<PackageDetailsKey, List<String>> getAllProcessDefinitionIds() {
        // This wrapper passes the Session straight to the lambda. Process definitions are grouped
        // under (packageId, version as string), and each key maps to the process ids of that
        // package version.
        return TransactionWrapper.get().doInHibernateTransaction(session -> session
                .createQuery("from ProcessDefinition", ProcessDefinition.class)
                .list()
                .stream()
                .collect(groupingBy(processDefinition -> new PackageDetailsKey(processDefinition.getPackageId(),
                                processDefinition.getProcessDefinitionVersion().toString()),
                        mapping(ProcessDefinition::getProcessDefinitionId, toList()))));
    }

    @Override
    public Optional<PackageDetails> getPackageDetails(String packageId, String packageVersion) {
        return findPackageDetails(new PackageDetailsKey(packageId, packageVersion));
    }

    @Override
    public List<ProcessDetails> getProcessDetails(String packageId) {
        // Same as the two-argument overload, but for the repository's current version. Returns
        // null when there is no current version or no details for it.
        return findCurrentVersion(packageId)
            .flatMap(currentVersion -> findPackageDetails(new PackageDetailsKey(packageId, currentVersion)))
                .map(PackageDetails::getProcessDetails)
                .orElse(null);
    }

    @Override
    public List<ProcessDetails> getProcessDetails(String packageId, String packageVersion) {
        return findPackageDetails(new PackageDetailsKey(packageId, packageVersion))
                .map(PackageDetails::getProcessDetails)
                .orElse(null);
    }

    @Override
    public String getPackageFileName(String packageId) {
        // Rescans the repository directory on each call; returns null for an unknown id.
        return createPackageIdToFilenameLookup().get(packageId);
    }

    /**
     * No-op; packages are read by package id.
     *
     * @see #getIdFromFile(String)
     */
    @Override
    public void cacheFileName(String packageId, String filename) {
    }

    /**
     * No-op.
     *
     * @see #getAllPackageFilenames()
     */
    @Override
    public void resolveAndCachePackagesFileNames() {
    }

    /**
     * No-op; packages are read from the repository on demand.
     */
    @Override
    public boolean synchronizePackages(RepositoryTransaction t) {
        return false;
    }

    /**
     * No-op; packages are read from the repository on demand.
     */
    @Override
    public void invalidateCache() {
        // warning: we do not do anything here, because data is already validated
        // by other methods in this class
    }

    /**
     * Checks existence in the repository before each cache read. A package removed from the
     * database is evicted here even if its cached copy has not expired.
     */
    private Optional<Package> findPackage(PackageDetailsKey key) {
        log.trace("Requesting package by key {}", key);
        return findInCacheSafely(packageCache, key, this::isPackageValid);
    }

    /**
     * Skips the existence check, so a cached package may be returned after its row is gone, until
     * the one-hour expiry.
     */
    private Optional<Package> findPackageUnsafe(PackageDetailsKey key) {
        log.trace("Requesting package unsafe by key {}", key);
        return findInCacheUnsafe(packageCache, key);
    }

    private Optional<PackageDetails> findPackageDetails(PackageDetailsKey key) {
        log.trace("Requesting package details by key {}", key);
        return findInCacheSafely(packageDetailsCache, key, this::isPackageValid);
    }

    private Optional<PackageDetails> findPackageDetailsUnsafe(PackageDetailsKey key) {
        log.trace("Requesting package details unsafe by key {}", key);
        // Passes a per-call loader that reads the package without the existence check, instead of
        // the cache's default loader, which checks it.
        return findInCacheUnsafe(packageDetailsCache, key, () -> loadPackageDetailsUnsafe(key));
    }

    private boolean isPackageValid(PackageDetailsKey key) {
        log.trace("Validating package existence by key {}", key);
        return transactionWrapper.doInHibernateTransaction(tx-> {
            return getRepository().doesXPDLExist(tx, key.getPackageId(), key.getPackageVersion());
        });
    }

    private <K, V> Optional<V> findInCacheSafely(PlusWorkflowCache<K, V> cache, K key, Predicate<K> keyValidator) {
        // For example, if key (P, "3") no longer exists in the repository, its cached value is
        // evicted and the result is empty, without touching the loader.
        boolean valueExists = keyValidator.test(key);
        if (!valueExists) {
            log.info("Invalidating stale object in cache by key {}", key);
            cache.invalidate(key);
            return Optional.empty();
        }

        return findInCacheUnsafe(cache, key);
    }

    private <K, V> Optional<V> findInCacheUnsafe(PlusWorkflowCache<K, V> cache, K key) {
        return findInCacheUnsafe(cache, key, null);
    }

    @SuppressWarnings("unchecked")
    private<K, V> Optional<V> findInCacheUnsafe(PlusWorkflowCache<K, V> cache, K key, Callable<V> loader) {
        try {
            // A null loader means the cache's own loadFunction runs on a miss; otherwise the given
            // Callable is used for this key.
            V value = loader != null
                    ? cache.getUnchecked(key, loader)
                    : cache.getUnchecked(key);

            return Optional.ofNullable(value);
        } catch (UncheckedExecutionException e) {
            // Only a missing package is downgraded to a warning and an empty result; any other
            // load failure is rethrown unchanged.
            if (e.getCause() instanceof PackageNotFoundException) {
                PackageNotFoundException packageNotFoundException = (PackageNotFoundException) e.getCause();
                log.warn(packageNotFoundException.getMessage());
                return Optional.empty();
            }

            throw e;
        }
    }

    /**
     * Looked up from the engine on each call rather than stored, so each operation uses the
     * engine's current repository manager.
     */
    public RepositoryPersistenceManager getRepository() {
        return SharkEngineManager.getInstance().getRepositoryPersistenceManager();
    }

    /**
     * Under simulation the package is always optimized. Outside simulation it is optimized only
     * when the OPTIMIZED_XPDL_PACKAGE experimental feature is enabled.
     */
    private void optimizeMemoryUsage(Package packageObj){
        if(SimulationUtils.isInSimulation()){
            PackageXmlMemoryOptimizer optimizer = new PackageXmlMemoryOptimizer();
            optimizer.optimizeMemoryUsage(packageObj);
            return;
        }
        Experimental experimental = ExperimentalConfiguration.getExperimentalInstance();
        if(experimental.hasFeature(ExperimentalFeature.OPTIMIZED_XPDL_PACKAGE)){
            PackageXmlMemoryOptimizer optimizer = new PackageXmlMemoryOptimizer();
            optimizer.optimizeMemoryUsage(packageObj);
        }
    }

    /**
     * Pairs the package id read from a file with that file's modification time at read, so
     * getIdFromFile can detect edits.
     */
    private record XmlFileEntry(String packageId, long lastModified) {}
}
