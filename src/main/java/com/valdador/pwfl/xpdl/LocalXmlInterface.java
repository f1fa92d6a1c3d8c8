/*
 * Keeps an in-memory registry of opened XPDL workflow package versions and serves parsed Package
 * objects for them through two caches. synchronizePackages compares the versions stored in the
 * repository database with this registry. It opens new versions through Hibernate, which records
 * their PackageDetails in loadedPackages and their processes in allProcessDetails, and it closes
 * versions that are gone. Lookups by id, version, process definition id or file name resolve to a
 * PackageDetailsKey and then to packageCache, whose loader tries a compressed byte cache before a
 * plain JDBC query. A second map, from package id to file name, is built by scanning the XPDL
 * repository directory; many methods lock the instance, while that rescan locks the map itself.
 */
package com.valdador.pwfl.xpdl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.XpdlPackageUtils;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Maps;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.xpdl.packages.ByteCompressor;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.repositorypersistence.HibernateRepositoryTransaction;
import org.enhydra.shark.repositorypersistence.data.XPDL;
import org.enhydra.shark.repositorypersistence.data.XPDLData;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.ExternalPackage;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.Session;

@Slf4j
public class LocalXmlInterface extends XMLInterfaceForJDK13 implements PlusworkflowXmlInterface {

    /**
     * Registry of opened versions: each package id maps to the PackageDetails of every opened
     * version of it. Membership here is what isPackageOpened checks. The linked multimap keeps
     * insertion order and holds a given details value at most once per id.
     */
    private SetMultimap<String, PackageDetails> loadedPackages; // packageId, packageDetails
    /**
     * Rebuilt wholesale by resolveAndCachePackagesFileNames; a concurrent map, because
     * getPackageFileName reads it without taking the instance lock.
     */
    private ConcurrentHashMap<String, String> fileNames; // packageId, filename

    /**
     * Filled by openPackage using PackageDetails instances as keys, and emptied entry by entry
     * when versions close. The process lookups scan this map, so a version missing here is
     * invisible to findPackageForProcess.
     */
    private Map<PackageDetailsKey, List<ProcessDetails>> allProcessDetails; // details of all processes of all packages
    /**
     * Parsed, read-only packages; a miss is filled by the loader built in initPackageCache.
     */
    private LoadingCache<PackageDetailsKey, Package> packageCache;
    /**
     * Compressed raw XPDL bytes, which outlive evictions from packageCache so that a reparse does
     * not need another database round trip.
     */
    private Cache<PackageDetailsKey, byte[]> compressedXpdlsCache;

    private final XmlInterfaceHelper xmlInterfaceHelper = new XmlInterfaceHelper();
    private final Pattern xpdlPackageIdRegex = Pattern.compile("xpdl:Package.*Id=\"(.*?)\"");

    public LocalXmlInterface() {

        initPackageCache();

        // Weighted by compressed length, so at most about 100,000,000 compressed bytes are kept;
        // an entry goes after a day without access. The package loader reads this field only when
        // it runs, so assigning it after initPackageCache is fine.
        compressedXpdlsCache = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.DAYS)
                .maximumWeight(100_000_000)
                .weigher((PackageDetailsKey packageDetailsKey, byte[] compressedXpdlBytes) -> compressedXpdlBytes.length)
                .build();

        loadedPackages = LinkedHashMultimap.create();
        fileNames = new ConcurrentHashMap<>();
        allProcessDetails = new HashMap<>();
    }

    private void initPackageCache() {
        // Holds at most 50 parsed packages, each dropped after an hour without access. A dropped
        // package is rebuilt from compressedXpdlsCache if its bytes are still there, otherwise
        // from the database.
        packageCache = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .maximumSize(50)
                .build(
                        new CacheLoader<PackageDetailsKey, Package>() {
                            @Override
                            public Package load(PackageDetailsKey detailsKey) {
                                // On a database load the compressed copy is stored before parsing,
                                // so a later reload of the same key skips the query even if
                                // parsing fails.
                                byte[] compressedData = compressedXpdlsCache.getIfPresent(detailsKey);
                                byte[] xpdlContent;
                                if (compressedData == null) {
                                    log.info("Loading package from database " + detailsKey);
                                    xpdlContent = loadPackage(detailsKey);
                                    compressedXpdlsCache.put(detailsKey, ByteCompressor.compress(xpdlContent));
                                } else {
                                    log.info("Uncompressing package " + detailsKey);
                                    xpdlContent = ByteCompressor.uncompress(compressedData);
                                }
                                String xpdl = new String(xpdlContent, StandardCharsets.UTF_8);
                                Package packageObj = XpdlPackageUtils.parseXpdlToPackage(xpdl);
                                // The cache key's version becomes the package's internal version.
                                // The key must therefore already hold a concrete version, which
                                // getPackage ensures by resolving LAST_VERSION first.
                                packageObj.setInternalVersion(detailsKey.getPackageVersion());
                                packageObj.setReadOnly(true);
                                packageObj.initCaches();
                                optimizeMemoryUsage(packageObj);
                                return packageObj;
                            }
                        }
                );
    }

    @Override
    public Set<PackageDetails> getLoadedPackages(String packageId) {
        // Guava returns an empty, live set for an id that is not opened, never null.
        return loadedPackages.get(packageId);
    }

    @Override
    public Map<PackageDetailsKey, List<String>> getAllProcessDefinitionIds() {
        // Not synchronized, unlike the getProcessDetails methods that read the same map.
        return allProcessDetails.entrySet().stream()
                .map(Maps.entryV(processDetails -> {
                    return processDetails.stream()
                            .map(ProcessDetails::getProcessDefinitionId)
                            .toList();
                }))
                .collect(Maps.toMap());
    }

    @Override
    public Optional<PackageDetails> getPackageDetails(String packageId, String packageVersion) {
        // Version strings are compared as text, so "01" and "1" are different versions here. An id
        // that is not opened or a version that is not opened both give an empty Optional.
        return loadedPackages.get(packageId).stream()
                .filter(packageDetails -> packageDetails.getPackageVersion().equals(packageVersion))
                .findFirst();
    }

    @Override
    public synchronized List<ProcessDetails> getProcessDetails(String packageId) {
        // Throws a RuntimeException when no version of the id is opened, so callers must check
        // isPackageOpened first.
        Long latestVersionOfPackage = findLatestVersionOfPackage(packageId);
        return allProcessDetails.get(new PackageDetailsKey(packageId, latestVersionOfPackage.toString()));
    }

    @Override
    public synchronized List<ProcessDetails> getProcessDetails(String packageId, String packageVersion) {
        // Returns null when that exact version is not opened.
        return allProcessDetails.get(new PackageDetailsKey(packageId, packageVersion));
    }

    @SneakyThrows
    private byte[] loadPackage(PackageDetailsKey detailsKey) {
        // Used only by the cache loader, which runs outside any caller's transaction, so it
        // borrows a connection of its own and closes it.
        try(Connection connection = XpdlDataSourceFactory.getDataSource().getConnection()) {
            return loadPackage(detailsKey, connection);
        }
    }

    @SneakyThrows
    private byte[] loadPackage(PackageDetailsKey detailsKey, Connection connection) {
        // Joins the package header row to its content row through the database-specific object id
        // column. The id and version are bound as parameters, while the column name is taken from
        // NativeDatabase.
        String xpdlQuery = "SELECT xpdldata.xpdlcontent FROM xpdls, xpdldata " +
                "WHERE xpdls.xpdlid = ? " +
                "AND xpdls.xpdlversion = ? " +
                "AND xpdls." + NativeDatabase.getSharkObjectIdColumnName() +
                " = xpdldata.xpdl";
        try (PreparedStatement statement = connection.prepareStatement(xpdlQuery)) {
            statement.setString(1, detailsKey.getPackageId());
            statement.setString(2, detailsKey.getPackageVersion());
            try (ResultSet result = statement.executeQuery()) {
                if(result.next()) {
                    return result.getBytes(1);
                } else {
                    // A missing row surfaces as an unchecked exception, which Guava wraps when it
                    // comes out of packageCache.get.
                    throw new RuntimeException("Package " + detailsKey.getPackageId() + ", version " + detailsKey.getPackageVersion() + " doesn't exist in database");
                }
            }
        }
    }

    @SneakyThrows
    private synchronized List<Package> loadPackages(Collection<PackageDetails> packageDetailsList) {
        List<PackageDetails> packagesToLoad = new LinkedList<>();
        List<Package> alreadyLoadedPackages = packageDetailsList.stream()
                .map(details -> {
                    Package packageObj = packageCache.getIfPresent(details);
                    if (packageObj == null) {
                        // Side effect inside the stream: the terminal collect runs before
                        // packagesToLoad is checked, so the list is complete by then.
                        packagesToLoad.add(details);
                    }
                    return packageObj;
                })
                .filter(packageObj -> packageObj != null)
                .collect(Collectors.toCollection(LinkedList::new));
        if (packagesToLoad.isEmpty()) {
            return alreadyLoadedPackages;
        }

        TransactionWrapper.get().doInHibernateJdbcConnection((TransactionWrapper.JdbcRunnable) (Connection connection) -> {
            log.info("Loading {} packages from database", packagesToLoad.size());
            // toMap fails on duplicate keys. The input comes from set-valued registry entries, so
            // each PackageDetails appears once.
            final Map<PackageDetails, byte[]> packagesMap = packagesToLoad.stream()
                    .map((PackageDetails details) -> {
                        byte[] content = loadPackage(details, connection);
                        return new AbstractMap.SimpleEntry<PackageDetails, byte[]>(details, content);
                    })
                    .collect(Collectors.toMap(
                            entry -> entry.getKey(),
                            entry -> entry.getValue()
                    ));
            log.info("Parsing {} XPDL packages", packagesToLoad.size());
            alreadyLoadedPackages.addAll(parsePackages(packagesMap));
        });

        return alreadyLoadedPackages;
    }

    /**
     * Parses each entry as UTF-8 XPDL and stores the package under its details in packageCache.
     * Unlike the cache loader, it does not fill compressedXpdlsCache.
     */
    public List<Package> parsePackages(Map<PackageDetails, byte[]> packagesMap) {
        return packagesMap.entrySet().stream()
                .map(entry -> {
                    PackageDetails details = entry.getKey();
                    byte[] content = entry.getValue();

                    String xpdl = new String(content, StandardCharsets.UTF_8);
                    Package packageObj = XpdlPackageUtils.parseXpdlToPackage(xpdl);

                    packageObj.setInternalVersion(details.getPackageVersion());
                    packageObj.setReadOnly(true);

                    packageObj.initCaches();
                    optimizeMemoryUsage(packageObj);
                    packageCache.put(details, packageObj);
                    return packageObj;
                })
                .collect(Collectors.toList());
    }

    /**
     * Afterwards isPackageOpened answers false for every id and every process lookup finds
     * nothing. The file-name map is left as it is.
     */
    public synchronized void closeAllPackages() {
        loadedPackages.clear();
        allProcessDetails.clear();
        packageCache.cleanUp();
        compressedXpdlsCache.cleanUp();
    }

    /**
     * Returns null and changes nothing unless this exact id and version pair is registered. The
     * package is fetched through the cache before its entries are dropped, so the caller still
     * gets the parsed object.
     */
    public synchronized Package closePackageVersion(String packageId, String packageVersion) {
        log.info("Closing package: id {}, version {}", packageId, packageVersion);
        PackageDetailsKey detailsKey = new PackageDetailsKey(packageId, packageVersion);
        Package packageObj = null;
        if (loadedPackages.containsEntry(packageId, detailsKey)) {
            packageObj = getPackage(detailsKey);
            loadedPackages.remove(packageId, detailsKey);
            allProcessDetails.remove(detailsKey);
            packageCache.invalidate(detailsKey);
            compressedXpdlsCache.invalidate(detailsKey);
        }
        return packageObj;
    }

    /**
     * Closes every opened version of the id and returns their parsed packages, fetched before the
     * registry and cache entries go. An id that is not opened yields an empty list.
     */
    public synchronized List<Package> closePackages(String packageId) {
        if (!isPackageOpened(packageId)) {
            return new ArrayList<>();
        }

        List<PackageDetails> detailsToRemove = loadedPackages.get(packageId).stream()
                .filter(details -> details.getPackageId().equals(packageId))
                .collect(Collectors.toList());
        List<Package> packagesList = loadPackages(detailsToRemove).stream()
                .filter(packageObj -> packageObj != null)
                .collect(Collectors.toList());
        detailsToRemove.forEach(details -> allProcessDetails.remove(details));
        detailsToRemove.forEach(details -> loadedPackages.remove(packageId, details));
        packageCache.invalidateAll(detailsToRemove);
        compressedXpdlsCache.invalidateAll(detailsToRemove);
        return packagesList;
    }

    /**
     * Gives an empty string when no repository file is known for the package id. A name already
     * ending in ".xpdl" in any case is kept as is; for example "order" becomes "order.xpdl".
     */
    public synchronized String getAbsoluteFilePath(Package packageObj) {
        String fileName = getPackageFileName(packageObj.getId());
        if (fileName == null) {
            return "";
        }
        return XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator
                + (fileName.toLowerCase().endsWith(".xpdl") ? fileName : fileName + ".xpdl");
    }

    @Override
    public synchronized Collection<String> getAllPackageFilenames() {
        // A live view of the map values, so it reflects later rescans.
        return fileNames.values();
    }

    public synchronized Collection<String> getAllPackageIds() {
        // A live key view of the registry; it changes when packages open or close.
        return this.loadedPackages.keySet();
    }

    @SneakyThrows
    public synchronized Collection<org.enhydra.shark.xpdl.elements.Package> getAllPackages() {
        if (!loadedPackages.isEmpty()) {
            log.info("Loading all packages");
            return loadPackages(loadedPackages.values());
        }
        return new LinkedList<>();
    }

    @Override
    public Collection<String> getAllPackageVersions(String packageId) {
        if (!isPackageOpened(packageId)) {
            return new ArrayList<>();
        }
        // Versions come back as strings in registry insertion order, not sorted.
        return loadedPackages.get(packageId).stream()
                .filter(details -> details.getPackageId().equals(packageId))
                .map(PackageDetailsKey::getPackageVersion)
                .collect(Collectors.toList());
    }

    @Override
    public String getPackageFileName(String packageId) {
        // A miss for any id triggers a full directory rescan, so looking up an id with no file
        // rescans on every call.
        if (!fileNames.containsKey(packageId)) {
            resolveAndCachePackagesFileNames();
        }

        return fileNames.get(packageId);
    }

    @Override
    @SneakyThrows
    public void resolveAndCachePackagesFileNames() {
        synchronized (fileNames) {
            log.info("Mapping loaded packages with theirs file names.");
            fileNames.clear();

            File[] files = XpdlPackageManager.XPDL_REPOSITORY.listFiles((dir, name) -> name.toLowerCase().endsWith(".xpdl"));
            log.info("Found {} xpdl files: {}", files.length, Arrays.stream(files).map(file -> file.getName())
                    .collect(Collectors.joining(", ")));

            for(File file : files) {
                String packageId = this.getIdFromFile(file.getAbsolutePath());
                if(loadedPackages.containsKey(packageId)) {
                    cacheFileName(packageId, file.getName());
                }
            }

            log.info("Resolved mappings: {}", StringUtils.join(fileNames));
        }
    }

    @Override
    public void cacheFileName(String packageId, String fileName) {
        // The new name is stored before the check, so when two files share an id the exception
        // leaves the later file name in the map.
        String oldFileName = fileNames.put(packageId, fileName);
        if (oldFileName != null && !oldFileName.equals(fileName)) {
            // The message, in Polish, says that the repository directory may contain only one
            // .xpdl file per package id.
            throw new RuntimeException("Katalog repozytorium: " + XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH
                    + " zawiera powtórzenia id pakietu. Katalog ten moze zawierać jedynie 1 plik o rozszerzeniu .xpdl z id="
                    + packageId);
        }
    }

    public synchronized Package getPackageByFilename(String fileName) {
        // Linear scan over the file-name map; a name with no match gives null, and a match gives
        // the latest opened version of that package.
        Optional<Map.Entry<String, String>> packageIdEntry = fileNames.entrySet().stream()
                .filter(entry -> entry.getValue().equals(fileName))
                .findFirst();

        if (!packageIdEntry.isPresent()) {
            return null;
        }

        return getPackageById(packageIdEntry.get().getKey());
    }

    /**
     * Reads at most the first 10 lines. The greedy part of the pattern means that the last
     * Id="..." on the first matching line wins; for example `<xpdl:Package Id="orders" Name="x">`
     * yields "orders". Both an absent id and any read error give an empty string, logged only at
     * trace level.
     */
    public String getIdFromFile(String xmlFile) {
        try (Stream<String> lines = Files.lines(Paths.get(xmlFile), StandardCharsets.UTF_8)) {
            Optional<String> extractedPackageId = lines
                    .limit(10)
                    .map(xpdlPackageIdRegex::matcher)
                    .filter(Matcher::find)
                    .map(matcher -> matcher.group(1))
                    .filter(Objects::nonNull)
                    .findFirst();

            if (extractedPackageId.isPresent()) {
                return extractedPackageId.get();
            }
            log.trace(
                    "Could not find package id in xpdl file [{}] in fist 10 lines of the file, returning empty string",
                    xmlFile);

            return "";
        } catch (Exception e) {
            log.trace("Error occurred while reading package id from xpdl file [{}], returning empty string",
                    xmlFile, e);
            return "";
        }
    }

    @Override
    public synchronized Package getPackageById(String packageId) {
        // Asks for LAST_VERSION, which getPackage turns into the highest opened version number.
        return getPackageByIdAndVersion(packageId, PackageDetails.LAST_VERSION);
    }

    @Override
    public synchronized Package getPackageByIdAndVersion(String packageId, String version) {
        if (isPackageOpened(packageId)) {
            return getPackage(new PackageDetailsKey(packageId, version));
        } else {
            log.warn("Package " + packageId + " is not loaded");
            return null;
        }
    }

    private synchronized Package getPackage(PackageDetailsKey detailsKey) {
        // The key is resolved in place before the lookup, so the cache is keyed by the concrete
        // version. Only checked loader failures come back as null; unchecked ones propagate from
        // Guava wrapped.
        try {
            resolvePackageVersion(detailsKey);
            return packageCache.get(detailsKey);
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private void resolvePackageVersion(PackageDetailsKey detailsKey) {
        if (detailsKey.getPackageVersion().equals(PackageDetails.LAST_VERSION)) {
            Collection<String> versions = getAllPackageVersions(detailsKey.getPackageId());
            // Versions are compared as integers, not text: for versions "2" and "10" the result is
            // "10", where a string comparison would give "2". With no opened versions,
            // Collections.max throws NoSuchElementException.
            String latestVersion = Collections.max(versions, (version1, version2) -> {
                int version1Num = Integer.parseInt(version1);
                int version2Num = Integer.parseInt(version2);
                return Integer.compare(version1Num, version2Num);
            });
            detailsKey.setPackageVersion(latestVersion);
        }
    }

    public synchronized boolean isPackageOpened(String packageId) {
        return loadedPackages.containsKey(packageId);
    }

    @SneakyThrows
    private void openPackage(Package packageObj, XPDL xpdlEntity) {
        log.info("Opening package: id {}, version {}", packageObj.getId(), packageObj.getInternalVersion());
        List<ProcessDetails> processDetails = xmlInterfaceHelper.getAllProcessDetails(packageObj);
        PackageDetails packageDetails = new PackageDetails(
                packageObj,
                xpdlEntity.getXpdlUploadTime().toLocalDateTime(),
                processDetails);
        loadedPackages.put(packageObj.getId(), packageDetails);
        allProcessDetails.put(packageDetails, processDetails);

        // register missing external package id mappings
        for(Object externalPackageObj : packageObj.getExternalPackages().toElements()) {
            // For each external package reference without an id mapping, derives the id from the
            // href with XMLUtil and records it on the package.
            String pathToExtPackage = ((ExternalPackage) externalPackageObj).getHref();
            String extPackageId;

            extPackageId = packageObj.getExternalPackageId(pathToExtPackage);
            if(extPackageId == null) {
                extPackageId = XMLUtil.getExternalPackageId(pathToExtPackage);
                packageObj.addExternalPackageMapping(pathToExtPackage, extPackageId);
            }
        }
    }

    public Package openPackageFromStream(XPDL xpdlEntity, boolean isFileStream) throws Exception {
        // Always takes the serialized class content of the first XPDLData row, and registers the
        // package only when parsing returned a non-null object.
        byte[] xpdlClassContent = xpdlEntity.getXpdlDatas().get(0).getXpdlClassContent();

        Package packageObj = openPackageFromStream(xpdlClassContent, isFileStream);
        if (packageObj != null) {
            openPackage(packageObj, xpdlEntity);
        }

        return packageObj;
    }

    public Package openPackageFromStream(byte[] packageContent, boolean isFileStream) throws Exception {
        // The file-stream path parses XPDL text as UTF-8; the other path deserializes a stored
        // Java object.
        if (isFileStream) {
            String xpdl = new String(packageContent, StandardCharsets.UTF_8);
            return parseDocument(xpdl, false);
        } else {
            return (Package) XMLUtil.deserialize(packageContent);
        }
    }

    public void printDebug() {
        log.info("loadedPackages: " + String.join(", ", loadedPackages.keySet()));
    }

    @Override
    @SneakyThrows
    public synchronized boolean synchronizePackages(RepositoryTransaction transaction) {
        try {
            List<PackageDetailsKey> packageDetailsKeys = getPackageDetails(transaction);
            // Computed from the repository's full list, not only from the versions to add, so an
            // already opened highest version is not cached again.
            List<PackageDetailsKey> highestVersions = filterHighestVersions(packageDetailsKeys);

            List<PackageDetailsKey> toAdd = filterToAddPackages(packageDetailsKeys);
            List<PackageDetailsKey> toRemove = filterToRemovePackages(packageDetailsKeys);

            log.info("Loading {} packages", toAdd.size());
            for (PackageDetailsKey detailsKey : toAdd) {
                String packageId = detailsKey.getPackageId();
                String packageVersion = detailsKey.getPackageVersion();
                log.info("Loading package: id {}, version {}", packageId, packageVersion);

                // Opening registers the version in the registry even when it is not the highest;
                // lower versions stay out of packageCache and are loaded lazily later.
                Package packageObject = restorePackage(transaction, packageId, packageVersion);

                if (highestVersions.contains(detailsKey)) {
                    log.info("Caching package {}, version {}", packageId, packageVersion);
                    packageObject.setReadOnly(true);
                    packageCache.put(new PackageDetailsKey(packageId, packageVersion), packageObject);
                }
            }

            log.info("Removing {} packages", toRemove.size());
            toRemove.forEach(details -> {
                log.info("Removing package: id {}, version {}", details.getPackageId(), details.getPackageVersion());
                // Runs after the additions, and only for versions that were registered here but no
                // longer exist in the repository.
                closePackageVersion(details.getPackageId(), details.getPackageVersion());
            });

            return toAdd.size() > 0;
        } catch (Error | Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    private Package restorePackage(RepositoryTransaction transaction, String packageId, String packageVersion)
            throws Exception
    {
        // Requires the Hibernate-backed transaction implementation; any other
        // RepositoryTransaction fails this cast.
        Session session = ((HibernateRepositoryTransaction) transaction).getSession();
        XPDL xpdlEntity = getXPDLEntity(session, packageId, packageVersion);
        Package pack = openPackageFromStream(xpdlEntity, false);

        pack.initCaches();
        optimizeMemoryUsage(pack);

        // Detaches the entity so the session does not keep the possibly large XPDL content managed
        // for the rest of the transaction.
        session.evict(xpdlEntity);

        return pack;
    }

    private XPDL getXPDLEntity(Session session, String xpdlId, String xpdlVersion) throws Exception {
        // uniqueResultOptional throws if more than one row matches, and the orElseThrow covers the
        // case of no row.
        return session.createQuery("from XPDL where xpdlId = :xpdlId and xpdlVersion = :xpdlVersion", XPDL.class)
                .setParameter("xpdlId", xpdlId)
                .setParameter("xpdlVersion", xpdlVersion)
                .uniqueResultOptional()
                .orElseThrow(() ->
                        new Exception(String.format("Could not find xpdl by id %s and version %s", xpdlId, xpdlVersion))
                );
    }

    /**
     * Picks one key per package id, the one with the numerically largest version; for example
     * versions "1", "3" and "2" of one id give "3". Versions must parse as long values.
     */
    private List<PackageDetailsKey> filterHighestVersions(List<PackageDetailsKey> packages) {
        List<String> packageIds = packages.stream()
                .map(PackageDetailsKey::getPackageId)
                .distinct()
                .collect(Collectors.toList());
        return packageIds.stream()
                .map(packageId -> packages.stream()
                        .filter(details -> details.getPackageId().equals(packageId))
                        .max(Comparator.comparingLong(details -> Long.parseLong(details.getPackageVersion())))
                        .get())
                .collect(Collectors.toList());
    }

    /**
     * Builds one key for every id and version pair the Shark repository persistence manager
     * reports within the given transaction.
     */
    private List<PackageDetailsKey> getPackageDetails(RepositoryTransaction transaction)
            throws RepositoryException {
        RepositoryPersistenceManager repositoryManager = SharkEngineManager.getInstance().getRepositoryPersistenceManager();

        List<PackageDetailsKey> packageDetailsKeys = new LinkedList<>();
        for (String packageId : repositoryManager.getExistingXPDLIds(transaction)) {
            for (String packageVersion : repositoryManager.getXPDLVersions(transaction, packageId)) {
                packageDetailsKeys.add(new PackageDetailsKey(packageId, packageVersion));
            }
        }
        return packageDetailsKeys;
    }

    /**
     * Opened versions whose details equal none of the repository keys, in natural sort order.
     */
    private List<PackageDetailsKey> filterToRemovePackages(List<PackageDetailsKey> packages) {
        return loadedPackages.values().stream()
                .filter(details -> packages.stream()
                        .noneMatch(newDetails -> details.equals(newDetails)))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Repository keys with no equal details among the opened versions of the same id.
     */
    private List<PackageDetailsKey> filterToAddPackages(List<PackageDetailsKey> packages) {
        return packages.stream()
                .filter(newDetails -> loadedPackages.get(newDetails.getPackageId()).stream()
                        .noneMatch(newDetails::equals))
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public synchronized Package findPackageForProcess(String processDefinitionId) {
        // For each package containing the process, the highest version of that package that still
        // contains it.
        List<PackageDetailsKey> latestContainingPackages = findPackageIdsForProcess(processDefinitionId).stream()
                .map(packageId -> findLatestPackageForProcess(packageId, processDefinitionId))
                .collect(Collectors.toList());

        if(latestContainingPackages.isEmpty()) {
            log.warn("Process {} doesn't exist in any package", processDefinitionId);
            return null;
        }

        // A package version that is also the newest opened version of its package is preferred.
        // For example, if the process is in A v2 while A's newest is v3, and in B v4 which is B's
        // newest, B v4 is returned.
        for(PackageDetailsKey packageDetails : latestContainingPackages) {
            Long version = Long.parseLong(packageDetails.getPackageVersion());
            Long latestPackageVersion = findLatestVersionOfPackage(packageDetails.getPackageId());
            if (version.equals(latestPackageVersion)) {
                return getPackageByIdAndVersion(packageDetails.getPackageId(), packageDetails.getPackageVersion());
            }
        }

        // When no containing version is the newest of its package, the first candidate wins.
        // Candidates come from a HashSet, so which package that is has no set order.
        PackageDetailsKey packageDetails = latestContainingPackages.get(0);
        log.info("Process {} doesn't exist in any latest package. Returning package {}", processDefinitionId, packageDetails);
        return getPackageByIdAndVersion(packageDetails.getPackageId(), packageDetails.getPackageVersion());
    }

    @Override
    public synchronized PackageDetails findPackageDetailsForProcess(String processDefinitionId) {
        // Same selection as findPackageForProcess, but it returns the registered details and never
        // loads or parses the package.
        List<PackageDetailsKey> latestContainingPackages = findPackageIdsForProcess(processDefinitionId).stream()
                .map(packageId -> findLatestPackageForProcess(packageId, processDefinitionId))
                .collect(Collectors.toList());

        if(latestContainingPackages.isEmpty()) {
            log.warn("Process {} doesn't exist in any package details", processDefinitionId);
            return null;
        }
        for(PackageDetailsKey packageDetails : latestContainingPackages) {
            Long version = Long.parseLong(packageDetails.getPackageVersion());
            Long latestPackageVersion = findLatestVersionOfPackage(packageDetails.getPackageId());
            if (version.equals(latestPackageVersion)) {
                return getPackageDetails(packageDetails.getPackageId(), packageDetails.getPackageVersion()).orElse(null);
            }
        }

        PackageDetailsKey packageDetails = latestContainingPackages.get(0);
        log.info("Process {} doesn't exist in any latest package details. Returning package details {}", processDefinitionId, packageDetails);
        return getPackageDetails(packageDetails.getPackageId(), packageDetails.getPackageVersion()).orElse(null);
    }

    private Set<String> findPackageIdsForProcess(String processDefinitionId) {
        return allProcessDetails.entrySet().stream()
                .filter(entry -> {
                    List<ProcessDetails> processDetailsList = entry.getValue();
                    // Matching builds a ProcessDetails from the definition id alone and relies on
                    // ProcessDetails.equals for the match.
                    return processDetailsList.contains(new ProcessDetails(processDefinitionId));
                })
                .map(entry -> entry.getKey().getPackageId())
                .collect(Collectors.toCollection(HashSet::new));
    }

    private PackageDetailsKey findLatestPackageForProcess(String packageId, String processDefinitionId) {
        // Called only with ids found by findPackageIdsForProcess for the same process, so at least
        // one entry matches and get() has a value.
        return allProcessDetails.entrySet().stream()
                .filter(entry -> entry.getKey().getPackageId().equals(packageId))
                .filter(entry -> entry.getValue().contains(new ProcessDetails(processDefinitionId)))
                .map(entry -> entry.getKey())
                .max((details1, details2) -> {
                    Long package1Version = Long.parseLong(details1.getPackageVersion());
                    Long package2Version = Long.parseLong(details2.getPackageVersion());
                    return Long.compare(package1Version, package2Version);
                }).get();
    }

    /**
     * Takes the last of the opened versions in their natural ordering, parsed as a long. It throws
     * when no version of the id is opened.
     */
    private Long findLatestVersionOfPackage(String packageId) {
        List<PackageDetails> packages = getLoadedPackages(packageId).stream()
                .filter(packageDetails -> packageDetails.getPackageId().equals(packageId))
                .sorted()
                .collect(Collectors.toCollection(LinkedList::new));

        if(packages.size() > 0) {
            PackageDetails latestPackage = packages.get(packages.size()-1);
            return Long.parseLong(latestPackage.getPackageVersion());
        }
        throw new RuntimeException("Cannot find latest version for package " + packageId);
    }

    private void optimizeMemoryUsage(Package packageObj) {
        // Memory optimization applies always in simulation, and otherwise only when the
        // OPTIMIZED_XPDL_PACKAGE experimental feature is enabled.
        if (SimulationUtils.isInSimulation()) {
            PackageXmlMemoryOptimizer optimizer = new PackageXmlMemoryOptimizer();
            optimizer.optimizeMemoryUsage(packageObj);
        }
        else {
            Experimental experimental = ExperimentalConfiguration.getExperimentalInstance();
            if (experimental.hasFeature(ExperimentalFeature.OPTIMIZED_XPDL_PACKAGE)) {
                PackageXmlMemoryOptimizer optimizer = new PackageXmlMemoryOptimizer();
                optimizer.optimizeMemoryUsage(packageObj);
            }
        }
    }

    @Override
    public void invalidateCache() {
        log.info("Invalidating package cache");
        packageCache.invalidateAll();

        log.info("Invalidating compressed XPDL cache");
        compressedXpdlsCache.invalidateAll();
    }

}
