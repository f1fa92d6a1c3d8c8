package com.talrarex.util;

import com.talrarex.util.locale.ActivityLocale;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.plugin.framework.util.XmlUtils;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.LicenseException;
import com.valdador.pwfl.license.exceptions.TooManyProcessesException;
import com.valdador.pwfl.license.exceptions.WrongProcessesException;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;
import com.valdador.pwfl.xpdl.XpdlPackageValidator;
import com.valdador.pwfl.xpdl.XpdlService;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;
import com.valdador.pwfl.xpdl.packages.VariableDefinitionValue;
import com.valdador.pwfl.xpdl.util.ValidationErrorLevel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExternalPackageInvalid;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.PackageHasActiveProcesses;
import org.enhydra.shark.api.client.wfservice.PackageInUse;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.api.client.wfservice.PackageUpdateNotAllowed;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.w3c.dom.Document;

@Slf4j
public class XpdlPackageManager {

    private static XpdlPackageManager instance = null;

    private PlusworkflowXmlInterface xmlInterface;

    private PackageAdministration packageAdministration = Shark.getInstance().getAdminInterface()
                                                        .getPackageAdministration();

    public static String XPDL_REPOSITORY_PATH = Shark.getInstance().getProperties().getProperty("EXTERNAL_PACKAGES_REPOSITORY");
    public static String XPDL_REPOSITORY_ABSOLUTE_PATH;
    public static final File XPDL_REPOSITORY;

    static {
        File xpdl = new File(XPDL_REPOSITORY_PATH);

        if(xpdl.isAbsolute()) {
            XPDL_REPOSITORY_ABSOLUTE_PATH = xpdl.getAbsolutePath();
        } else {
            XPDL_REPOSITORY_ABSOLUTE_PATH =
                    FilenameUtils.normalize(Shark.getInstance().getProperties().getProperty("RootDirectoryPath") + File.separatorChar + XPDL_REPOSITORY_PATH);
        }

        XPDL_REPOSITORY = new File(XPDL_REPOSITORY_ABSOLUTE_PATH);
        if(!XPDL_REPOSITORY.exists()) {
            throw  new RuntimeException("XPDL repository [" + XPDL_REPOSITORY_ABSOLUTE_PATH + "] doesn't exists.");
        }
    }

    private XpdlPackageManager() {
        xmlInterface =
                (PlusworkflowXmlInterface) packageAdministration
                        .getXMLInterface();
    }

    public static synchronized XpdlPackageManager getInstance() {
        if (instance == null)
            instance = new XpdlPackageManager();
        return instance;
    }

    private void clearProcessPackageCache() {
        this.invalidateCache();
    }

    private Package findPackageForProcess(String processDefinitionId) {
        return xmlInterface.findPackageForProcess(processDefinitionId);
    }

    private PackageDetails findPackageDetailsForProcess(String processDefinitionId) {
        return xmlInterface.findPackageDetailsForProcess(processDefinitionId);
    }

    /**
     * @param packageId
     *            id pakietu
     * @return obiekt z najnowsza wersja podanego pakietu
     */

    public Package getPackage(String packageId) {
        log.trace("Pobieranie najnowszej wersji pakietu... id: "+packageId);
        Package pack = xmlInterface.getPackageById(packageId);

        if (pack == null)
            log.trace("Nie znaleziono pakietu o podanym id!");

        return pack;
    }

    /**
     * @param packageId
     *            id pakietu
     * @param packageVersion
     *            wersja pakietu
     * @return zwraca obiekt pakietu o podanym id i wersji
     */

    public Package getPackage(String packageId, String packageVersion) {
        log.trace("Odczytywanie pakietu... id: " + packageId + " ver: "
                + packageVersion);
        Package pack = xmlInterface.getPackageByIdAndVersion(packageId,
                packageVersion);

        if (pack == null)
            log.trace("Nie znaleziono pakietu o podanym id i wersji!");

        return pack;
    }

    /**
     * @return listę wszystkich otwartych pakietów.
     */

    public List<Package> getPackages() {
        try {
            log.info("Odczytywanie wszystkich otwartych pakietów");
            List<String> packageIds = getPackageIds();
            return packageIds.stream()
                    .map(packageId -> xmlInterface.getPackageById(packageId))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    public Set<PackageDetails> getAllPackagesDetails(String packageId) {
        return this.xmlInterface.getLoadedPackages(packageId);
    }

    public List<Package> getAllPackageVersions(String packageId) {
        Collection<Integer> versions = getPackageVersions(packageId);
        List<Package> packages = new ArrayList<>();
        for (Integer version : versions) {
            Package pack = getPackage(packageId, String.valueOf(version));
            if (pack != null) {
                packages.add(pack);
            }
        }
        return packages;
    }

    public Iterable<Package> getAllPackageVersionsIterable(String packageId) {
        final Collection<Integer> packageVersions = getPackageVersions(packageId);

        return () -> {
            final Iterator<Integer> packageVersionsIterator = packageVersions.iterator();

            return new Iterator<Package>() {
                @Override
                public boolean hasNext() {
                    return packageVersionsIterator.hasNext();
                }

                @Override
                public Package next() {
                    Integer packageVersion = packageVersionsIterator.next();

                    return getPackage(packageId, String.valueOf(packageVersion));
                }
            };
        };
    }

    public Collection<Integer> getPackageVersions(String packageId) {
        Collection<String> versions = xmlInterface
                .getAllPackageVersions(packageId);
        List<Integer> iVersions = new ArrayList<>();
        for (String version : versions) {
            iVersions.add(Integer.valueOf(version));
        }
        Collections.sort(iVersions);
        return iVersions;
    }

    /**
     * @return zwraca alfanumeryczne identyfikatory wszystkich otwartych
     *         pakietow
     */

    public List<String> getPackageIds() {
        try {
            log.info("Pobieranie identyfikatorów wszystkich otwartych pakietów");
            String[] packIds = packageAdministration.getOpenedPackageIds();
            List<String> packageIds = new ArrayList<>();
            for (String packId : packIds) {
                packageIds.add(packId);
            }
            return packageIds;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    public Package getPackageByProcessId(String processId) {
        return TransactionWrapper.get().doInSneakySharkTransaction(
            sharkTx -> Optional.ofNullable(SharkFunctions.getWfProcess(sharkTx, processId))
                    .map(wfProcess -> this.getPackageByWfProcess(sharkTx, wfProcess))
                    .orElse(null),
            true
        );
    }

    public PackageDetailsKey getPackageKeyByProcessId(String processId) {
        return TransactionWrapper.get().doInSneakySharkTransaction(
            sharkTx -> Optional.ofNullable(SharkFunctions.getWfProcess(sharkTx, processId))
                .map(wfProcess ->  {
                    try {
                        String mgrName = wfProcess.manager(sharkTx).name(sharkTx);
                        String pkgId = SharkUtilities.getProcessMgrPkgId(mgrName);
                        String pkgVersion = SharkUtilities.getProcessMgrVersion(mgrName);

                        return new PackageDetailsKey(pkgId, pkgVersion);
                    } catch (BaseException e) {
                        log.error(e.getLocalizedMessage(), e);
                    }

                    return (PackageDetailsKey) null;
                }).orElse(null),
            true);
    }

    public Package getPackageByProcessId(SharkTransaction tx, String processId)
            throws BaseException, ConnectFailed, NotConnected {
        WfProcess wfProcess = SharkFunctions.getWfProcess(tx, processId);
        Package pack = null;
        if (wfProcess != null) {
            pack = getPackageByWfProcess(tx, wfProcess);
        }

        return pack;
    }

    public Package getPackageByWfProcess(WfProcess wfProcess) {
        try {
            return TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkCallable<Package>) sharkTx -> getPackageByWfProcess(sharkTx, wfProcess), true);
        } catch (Throwable e) {
            log.error("Wystąpił błąd", e);
            return null;
        }
    }

    public Package getPackageByWfProcess(SharkTransaction t, WfProcess wfProcess) {
        try {
            String sMgrName = wfProcess.manager(t).name(t);
            String procPkgId = SharkUtilities.getProcessMgrPkgId(sMgrName);
            String procPkgVersion = SharkUtilities.getProcessMgrVersion(sMgrName);
            return getPackage(procPkgId, procPkgVersion);
        } catch (BaseException e) {
            log.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    public Package getPackageByProcessDefinitionId(String processDefinitionId) {
        if (StringUtils.isBlank(processDefinitionId)) {
            log.error("Nazwa definicji procesu jest pusta");
            return null;
        }
        Package pack = findPackageForProcess(processDefinitionId);
        if (pack == null)
            log.warn("Nie znaleziono pakietu dla podanego procesu ["+processDefinitionId+"]");
        return pack;
    }

    public PackageDetails getPackageDetailsByProcessDefinitionId(String processDefinitionId) {
        if (StringUtils.isBlank(processDefinitionId)) {
            log.error("Nazwa definicji procesu jest pusta");
            return null;
        }
        PackageDetails packageDetails = findPackageDetailsForProcess(processDefinitionId);
        if (packageDetails == null) {
            log.warn("Nie znaleziono informacji o pakiecie dla podanego procesu ["+processDefinitionId+"]");
        }
        return packageDetails;
    }

    public String getPackageIdByProcessDefinitionId(String processDefinitionId) {
        Package pack = getPackageByProcessDefinitionId(processDefinitionId);

        return pack != null ? pack.getId() : null;
    }

    public Set<String> getOpenedPackagesFileNames() {
        return new HashSet<>(this.xmlInterface.getAllPackageFilenames());
    }

    public List<String> getOpenedPackagesFullPaths() {
        return this.getOpenedPackagesFileNames()
                .stream()
                .map(fileName -> XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator + fileName)
                .collect(Collectors.toList());
    }

    public String getFileNameByPackageId(String packageId) {
        return this.xmlInterface.getPackageFileName(packageId);
    }
    public String getFilePathByPackageId(String packageId) { return XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator +  getFileNameByPackageId(packageId); }

    public List<WorkflowProcess> getAllWorkflowProcesses() {
        List<Package> packages = getPackages();
        List<WorkflowProcess> processes = new LinkedList<>();
        for (Package pack : packages) {
            WorkflowProcesses wps = pack.getWorkflowProcesses();
            List<WorkflowProcess> packageProcesses = wps.toElements();
            processes.addAll(packageProcesses);
        }
        return processes;
    }

    public Map<PackageDetailsKey, List<String>> getAllProcessDefinitionIds() {
        return new HashMap<>(this.xmlInterface.getAllProcessDefinitionIds());
    }

    /**
     * The process details of every deployed package version, by package key.
     */
    public Map<PackageDetailsKey, List<ProcessDetails>> getAllWorkflowProcessesDefIds() {
        Map<PackageDetailsKey, List<ProcessDetails>> processes = new HashMap<>();
        for (PackageDetailsKey key : getAllProcessDefinitionIds().keySet()) {
            processes.put(key, getProcessDetailsByPackageIdAndVersion(key.getPackageId(), key.getPackageVersion()));
        }
        return processes;
    }

    public List<ProcessDetails> getProcessDetailsByPackageIdAndVersion(String packageId, String packageVersion) {
        return this.xmlInterface.getProcessDetails(packageId, packageVersion);
    }

    public List<VariableDefinitionValue> getAllVariablesForProcess(String packageId, Long packageVersion, String processDefinitionId) {
        List<ProcessDetails> processDetailsList =
                this.xmlInterface.getProcessDetails(packageId, packageVersion.toString());

        if (Objects.isNull(processDetailsList) || processDetailsList.isEmpty()) {
            return Collections.emptyList();
        }

        Optional<ProcessDetails> foundProcess = processDetailsList.stream()
                .filter(processDetails -> processDetails.getProcessDefinitionId().equals(processDefinitionId))
                .findFirst();

        if (foundProcess.isPresent()) {
            return foundProcess.get().getVariableDefinitions();
        } else {
            throw new RuntimeException("Cannot find variables for package " + packageId + " and process "
                                       + processDefinitionId);
        }
    }

    public List<WorkflowProcess> getAllWorkflowProcessesForPackage(Package pack) {
        List<WorkflowProcess> processes = new ArrayList<>();
        WorkflowProcesses wps = pack.getWorkflowProcesses();
        List<WorkflowProcess> packageProcesses = wps.toElements();
        processes.addAll(packageProcesses);
        return processes;
    }

    /**
     * zamyka pakiet
     *
     * @param packageId
     *            id pakietu do zamkniecia
     * @param packageVersion
     *            wersja pakietu do zamkniecia
     * @throws PackageInUse
     *             pakiet jest aktualnie uzywany
     * @throws PackageHasActiveProcesses
     *             w bazie danych istnieja procesy dla zadanego pakietu
     */

    public synchronized void closePackage(String packageId, String packageVersion)
            throws PackageInUse, PackageHasActiveProcesses, Exception {
        try {
            List<WorkflowProcess> processes = getAllWorkflowProcessesForPackage(getPackage(packageId));
            packageAdministration.closePackage(packageId, packageVersion);
            packageAdministration.refreshXPDLCache();
            this.clearProcessPackageCache();
            FormTemplateManager.deleteForPackage(packageId, packageVersion);
            if (!packageAdministration.isPackageOpened(packageId)) {
                log.info("Pakiet został całkowicie wyładowany");
                deleteRolesFromPackage(packageId);
                deleteSubstitutionsForProcesses(processes);
            }
            ActivityLocale.deleteActivityLocale(packageId);
            try {
                log.info("Rozpoczynam tlumaczenie paczek jezykowych");
                TranslationUtils.updateTranslation();
            } catch (Exception e) {
                log.error(e.getLocalizedMessage(), e);
            }

            deleteUnusedRolesFromPackage(packageId);

            SpringContext.getBean(UserSystemDashboardCache.class).invalidateAll();
        } catch (PackageHasActiveProcesses e) {
            log.error("W bazie danych istnieją procesy dla podanego pakietu!",
                    e);
            throw e;
        } catch (PackageInUse e) {
            log.error("Pakiet jest aktualnie używany!", e);
            throw e;
        } catch (BaseException e) {
            log.error("BaseException:" + e.getLocalizedMessage(), e);
            throw new Exception(e);
        }
    }

    public void updatePackage(String packageId, String xpdlName, boolean updateFilledTables) throws BaseException,
            PackageUpdateNotAllowed, PackageInvalid, ExternalPackageInvalid,
            TooManyProcessesException, WrongProcessesException, XpdlPackageValidationException, Exception {
        updatePackage(packageId, xpdlName, updateFilledTables, new HashMap<>());
    }
    /**
     * aktualizuje istniejący pakiet danymi z nowo podanego
     *
     * @param packageId
     *            id pakietu do aktualizacji
     * @throws BaseException
     *             BaseException
     * @throws PackageUpdateNotAllowed
     *             aktualizacja pakietu jest niedozwolona
     * @throws PackageInvalid
     *             nieprawidlowy pakiet
     * @throws ExternalPackageInvalid
     *             nieprawidlowy pakiet
     */
    public synchronized void updatePackage(String packageId, String xpdlName, boolean updateFilledTables, Map<Locale, Map<String, String>> translations)
            throws BaseException, PackageUpdateNotAllowed, PackageInvalid,
            ExternalPackageInvalid, TooManyProcessesException,
            WrongProcessesException, XpdlPackageValidationException, Exception {
        try {
            Package fromPackage = getPackage(packageId);
            String path = XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator
                    + xpdlName;
            log.info("Ładowanie pakietu z url: " + path);

            log.info("Waliduje pakiet");
            Document xpdl = getPackageAsDocument(path);

            XpdlService xpdlService = SpringContext.getBean(XpdlService.class);
            xpdlService.validate(xpdl);

            log.info("Parsuje dokument xpdl...");
            Package packageToUpdate = xmlInterface.parseDocument(path, true);
            LicenseVerificator.canPackageBeLoad(packageToUpdate);
            packageAdministration.updatePackage(packageId, xpdlName);
            this.clearProcessPackageCache();

            XpdlTools.updateDataBaseAfterSharkPackageUpdate(packageId, updateFilledTables);

            try {
                log.info("Rozpoczynam tlumaczenie paczek jezykowych");
                TranslationUtils.updateTranslation(true, translations);
            } catch (Exception e) {

                log.error(e.getLocalizedMessage(), e);
                throw e;
            }
            try {
                log.info("Rozpoczynam kopiowanie szablonow formularzy");
                Package toPackage = getPackage(packageId);

                FormTemplateManager.updateForPackage(fromPackage, toPackage);
            } catch (IOException e) {
                log.error(e.getLocalizedMessage(), e);
                throw e;
            }
            syncRolesWithPacakge(packageId);
            ActivityLocale.createActivityLocale(packageId);
            SpringContext.getBean(UserSystemDashboardCache.class).invalidateAll();
        } catch (BaseException e) {
            log.error("BaseException:" + e.getLocalizedMessage(), e);
            throw e;
        } catch (PackageUpdateNotAllowed e) {
            log.error("PackageUpdateNotAllowed:" + e.getLocalizedMessage(), e);
            throw e;
        } catch (PackageInvalid e) {
            log.error("PackageInvalid:" + e.getLocalizedMessage(), e);
            log.info(e.getXPDLValidationErrors());
            throw e;
        } catch (ExternalPackageInvalid e) {
            log.error("ExternalPackageInvalid:" + e.getLocalizedMessage(), e);
            log.info(e.getXPDLValidationErrors());
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    public void updatePackage(String packageId, boolean updateFilledTables) throws BaseException,
            PackageUpdateNotAllowed, PackageInvalid, ExternalPackageInvalid,
            TooManyProcessesException, WrongProcessesException, XpdlPackageValidationException, Exception {
        String xpdlName = getFileNameByPackageId(packageId);
        updatePackage(packageId, xpdlName, updateFilledTables);
    }

    public void updatePackage(String packageId, String xpdlName) throws BaseException,
            PackageUpdateNotAllowed, PackageInvalid, ExternalPackageInvalid,
            TooManyProcessesException, WrongProcessesException, XpdlPackageValidationException, Exception {
        updatePackage(packageId, xpdlName, false);
    }

    /**
     * Aktualizuje istniejący pakiet
     * @deprecated Użyj metody updatePackage(String packageId, boolean updateFilledTables) lub ostatnio używanej metody updatePackage(String packageId, String xpdlName)
     */
    @Deprecated(since = "4.2", forRemoval = true)
    public void updatePackage(String packageId) throws BaseException,
            PackageUpdateNotAllowed, PackageInvalid, ExternalPackageInvalid,
            TooManyProcessesException, WrongProcessesException, XpdlPackageValidationException, Exception {
            updatePackage(packageId, false);
    }

    private void syncRolesWithPacakge(String packageId) {
        try {
            log.info("Rozpoczynam synchronizacje ról");
            ServiceFactory.getRoleService().syncRolesWithPackage(packageId);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }
    
    private void deleteRolesFromPackage(String packageId) {
        try {
            log.info("Rozpoczynam usuwanie ról z wyładowangeo pakietu "
                    + packageId);
            ServiceFactory.getRoleService().deleteRolesFromPackage(packageId);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }

    private void deleteSubstitutionsForProcesses(
            final List<WorkflowProcess> processes) {
        HibernateTransactionManager htm = (HibernateTransactionManager) TransactionManagerFactory
                .getHibernateTransactionManager();
        TransactionTemplate tt = new TransactionTemplate(htm);
        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus stat) {
                Session session = htm.getSessionFactory().getCurrentSession();
                List<String> processDefs = new ArrayList<>();

                for (WorkflowProcess p : processes) {
                    processDefs.add(p.getId());
                }

                Query q = session
                        .createQuery("delete Substitution s where s.processDefId in (:processes)");
                q.setParameterList("processes", processDefs);
                q.executeUpdate();
            }
        });

    }

    public String loadPackage(String path) throws BaseException, PackageInvalid, ExternalPackageInvalid, XpdlPackageValidationException, LicenseException {
        return loadPackage(path, new HashMap<>());
    }

    public synchronized String loadPackage(String path, Map<Locale, Map<String, String>> translations) throws BaseException, PackageInvalid, ExternalPackageInvalid, XpdlPackageValidationException, LicenseException {
        log.info("Ładowanie pakietu z url: " + path);

        log.info("Waliduje pakiet");
        Document xpdl = getPackageAsDocument(path);
        
        XpdlPackageValidator xpdlPackageValidator = SpringContext.getBean(XpdlPackageValidator.class);
        xpdlPackageValidator.validate(xpdl);
        
        log.info("Parsuje dokument xpdl...");
        Package packageToLoad = xmlInterface.parseDocument(path, true);
        if (!SimulationUtils.isInSimulation()) {
            LicenseVerificator.canPackageBeLoad(packageToLoad);
        }
        
        log.info("Sprawdzanie zakończone powodzeniem. Wgrywam pakiet do silnika shark...");

        packageAdministration.openPackage(path);
        
        log.info("Wgrywanie pakietu powiodło się.");
        this.clearProcessPackageCache();

        if (!SimulationUtils.isInSimulation()) {
            XpdlTools.updateDataBaseAfterSharkPackageUpdate(packageToLoad.getId());
        }

        try {
            log.info("Rozpoczynam tlumaczenie paczek jezykowych");
            TranslationUtils.updateTranslation(true, translations);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
        
        if (!SimulationUtils.isInSimulation()) {
            syncRolesWithPacakge(packageToLoad.getId());
        }

        ActivityLocale.createActivityLocale(packageToLoad.getId());

        xmlInterface.cacheFileName(packageToLoad.getId(), FilenameUtils.getName(path));

        if (!SimulationUtils.isInSimulation()) {
            SpringContext.getBean(UserSystemDashboardCache.class).invalidateAll();
        }

        return packageToLoad.getId();
    }

    private Document getPackageAsDocument(String path) throws XpdlPackageValidationException {
        File packageFile = new File(path);
        try {
            return XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().parse(packageFile);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Wystąpił błąd walidacji pakietu.");
            ve.setErrorLevel(ValidationErrorLevel.GLOBAL);
            throw ve;
        }
    }

    public synchronized int closeUnusedPackageVersions(String packageId) {
        Iterator<String> iter = xmlInterface.getAllPackageVersions(packageId)
                .iterator();
        String newestPackageVersion = getPackage(packageId)
                .getInternalVersion();

        log.info("Wyładowywanie nieużywanych wersji pakietu dla pakietu "
                + packageId);
        int i = 0;
        while (iter.hasNext()) {
            String ver = iter.next();
            Package pack = getPackage(packageId, ver);
            if (pack.getInternalVersion().equals(newestPackageVersion))
                continue;
            else {
                try {
                    packageAdministration.closePackage(pack.getId(), pack
                            .getInternalVersion());
                    log.info("Pakiet w wersji " + pack.getInternalVersion()
                            + " został wyładowany.");
                    i++;
                    FormTemplateManager.deleteForPackage(pack.getId(), pack
                            .getInternalVersion());
                } catch (IOException e) {
                    log.info("Blad podczas usuwania szablonow formularzy dla pakietu w  wersji "
                            + pack.getInternalVersion());
                } catch (Exception e) {
                    log.info("Nie można wyładować pakietu w wersji "
                            + pack.getInternalVersion() + "!!!");
                }
            }
        }
        try {
            packageAdministration.refreshXPDLCache();
        } catch (BaseException e) {
            log.error(e.getLocalizedMessage(), e);
        }
        this.clearProcessPackageCache();
        ActivityLocale.deleteActivityLocale(packageId);

        log
                .info("Wyładowywanie nieużywanych wersji pakietu - KONIEC. Wyładowano: "
                        + i);

        try {
            log.info("Rozpoczynam tlumaczenie paczek jezykowych");
            TranslationUtils.updateTranslation();
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }

        this.deleteUnusedRolesFromPackage(packageId);

        SpringContext.getBean(UserSystemDashboardCache.class).invalidateAll();

        return i;
    }

    private void deleteUnusedRolesFromPackage(String packageId) {
        Exceptions.safe(() -> ServiceFactory.getRoleService().deleteUnusedRolesFromPackage(packageId));
    }

    public Long getVariablesCount(String packageId, String processDefinitionId) {
        List<ProcessDetails> latestProcessDetails = this.xmlInterface.getProcessDetails(packageId);
        Optional<ProcessDetails> foundProcess = latestProcessDetails.stream()
                .filter(processDetails -> processDetails.getProcessDefinitionId().equals(processDefinitionId))
                .findFirst();

        if (foundProcess.isPresent()) {
            return foundProcess.get().getVariablesSize();
        } else {
            throw new RuntimeException("Cannot find variables count or package " + packageId + " and process "
                    + processDefinitionId);
        }
    }

    public void invalidateCache() {
        this.xmlInterface.invalidateCache();
    }

    @Generated
    public PlusworkflowXmlInterface getXmlInterface() {
        return xmlInterface;
    }
}
