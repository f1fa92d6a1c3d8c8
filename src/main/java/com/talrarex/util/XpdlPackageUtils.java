/*
 * Static checks on Shark XPDL packages, run before a package is loaded or upgraded. Two methods
 * look for clashes: process ids already in a given list of loaded processes, and role ids already
 * registered in Shark's participant mappings. Each throws PackageInvalid at the first clash found
 * in another package. The compatibility methods instead compare two versions of one package by
 * process, activity and data-field ids and collect localized messages. All matching is by exact
 * getId equality through the linear helpers at the end, and the class keeps no state besides its
 * logger.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18N;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageInvalid;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.xpdl.XMLCollectionElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Funkcje wspomagające pracę z parserem XPDL Sharka.
 * 
 *
 */
public class XpdlPackageUtils {
	private static Logger log = Logger.getLogger(XpdlPackageUtils.class);

	/**
	 * Funkcja sprawdza, czy procesy wgrywanego pakietu nie są już zdefiniowane w innych pakietach systemu.
	 * 
	 * @param packageToScan
	 * @param loadedProcesses
	 * @param update
	 * @throws PackageInvalid
	 */
	@SuppressWarnings("unchecked")
	public static void scanPackageForProcessDuplication(Package packageToScan, List<WorkflowProcess> loadedProcesses, Boolean update) throws PackageInvalid {

		// Every process of the incoming package is compared with every loaded process, so the cost
		// is the product of the two list sizes.
		List<WorkflowProcess> packageToLoadProcesses = packageToScan.getWorkflowProcesses().toElements();
		log.info("Sprawdzam, czy we wgrywanym pakiecie s\u0105 procesy zdefiniowane ju\u017c w systemie...");
		for (WorkflowProcess processToLoad : packageToLoadProcesses) {
			for (WorkflowProcess loadedProcess : loadedProcesses) {
				if (loadedProcess.getId().equals(processToLoad.getId())) {
					// The loaded process's grandparent is cast to Package to find which package
					// defined it.
					Package pack = (Package) loadedProcess.getParent().getParent();
					// A match from the scanned package itself is the same package being reloaded,
					// not a duplicate, so the scan goes on with the next loaded process.
					if (pack.getId().equals(packageToScan.getId())) {
						continue;
					}
					log.error("W pakiecie '" + pack.getId() +
							  "' jest ju\u017c zdefiniowany proces '" +loadedProcess.getId() + 
							  "'!!! Przerywam wgrywanie pakietu!");
					throw new PackageInvalid("Zduplikowana definicja procesu! " + loadedProcess.getId());
				}
			}
		}
		log.info("Nie znaleziono zduplikowanej definicji procesu.");
	}
	
	/**
	 * Funkcja sprawdza, czy role wgrywanego pakietu nie są już zdefiniowane w innych pakietach systemu.
	 * 
	 * @param packageToScan
	 * @throws PackageInvalid 
	 * @throws BaseException 
	 */
	@SuppressWarnings("unchecked")
	public static void scanPackageForRoleDuplication(Package packageToScan) throws PackageInvalid, BaseException {
		log.info("Sprawdzam, czy we wgrywanym pakiecie s\u0105 role zdefiniowane ju\u017c w systemie...");
		// Package-level participants and, below, each process's own participants go into one list,
		// so every role the package declares is checked.
		List<Participant> loadedRoles = packageToScan.getParticipants().toElements();
		List<WorkflowProcess> processesToLoad = packageToScan.getWorkflowProcesses().toElements();
		for (WorkflowProcess process : processesToLoad) {
			Collection<Participant> rolesFromProcess = (Collection<Participant>) process.
					getParticipants().toElements();			
			loadedRoles.addAll(rolesFromProcess);
		}
		
		// Every participant mapping known to Shark's admin interface, each carrying a participant
		// id and the id of its package.
		ParticipantMap[] participantMap =
            Shark.getInstance().getAdminInterface().getParticipantMappingAdministration().getAllParticipants();
		
		Package pack = null;
		for (ParticipantMap loadedRole : participantMap) {
			for (Participant roleToLoad : loadedRoles) {
				// Roles named "system" or "bufor", in any letter case, are skipped, so any number
				// of packages may declare them.
				if (!roleToLoad.getId().equalsIgnoreCase("system")
						&& !roleToLoad.getId().equalsIgnoreCase("bufor")) {
					
					if (roleToLoad.getId().equals(loadedRole.getParticipantId())) {
						
						// The last fetched package is kept and fetched again only when the
						// mapping's package id changes, which saves lookups for runs of mappings
						// from the same package.
						if (pack == null || !pack.getId().equals(loadedRole.getPackageId())) {
							pack = XpdlPackageManager.getInstance().getPackage(loadedRole.getPackageId());
						}
						// A mapping that belongs to the scanned package is its own earlier load,
						// not a clash.
						if (pack.getId().equals(packageToScan.getId())) {
							continue;
						}
						log.error("W pakiecie '" + pack.getId() +
								  "' jest ju\u017c zdefiniowana rola '" +loadedRole.getParticipantId() + 
								  "'!!! Przerywam wgrywanie pakietu!");
						throw new PackageInvalid("Zduplikowana definicja roli! " 
								+ loadedRole.getParticipantId());	
					}
				}
			}
		}

		log.info("Nie znaleziono zduplikowanej roli w pakiecie.");
	}

	/**
	 * Metoda sprawdza, czy dwie wersje danego pakietu są kompatybilne.
	 * Jeśli wersje różnią się zdefiniowanymi procesami, zadaniami lub zmiennymi,
	 * funkcja zwraca listę wiadomości tekstowych opisujących błędy.
	 * 
	 * @param packageId - id pakietu
	 * @param basePackageVer - wersja bazowa pakietu
	 * @param newPackageVer - nowa wersja pakietu
	 * @return - funkcja zwraca listę wiadomości o niezgodnościach
	 */
	public static List<String> checkPackagesCompatibility(String packageId, int basePackageVer, int newPackageVer) {
		// Both versions are looked up by the same package id, with the version numbers passed as
		// strings.
		Package basePackage = XpdlPackageManager.getInstance().getPackage(packageId, String.valueOf(basePackageVer));
		Package newPackage = XpdlPackageManager.getInstance().getPackage(packageId, String.valueOf(newPackageVer));
		List<String> allErrors = new ArrayList<String>();
		// Messages about missing processes come first, followed by those about activities and
		// variables.
		allErrors.addAll(checkProcessCompatibility(basePackage, newPackage));
		allErrors.addAll(checkActivitiesVariablesCompatibility(basePackage, newPackage));
		
		return allErrors;
	}
	
	/**
	 * Checks one direction only: a process in the base package but not in the new one gives a
	 * message, while a process added in the new one does not; base {A, B} against new {A, C}
	 * yields one message, for B.
	 */
	public static List<String> checkProcessCompatibility(Package basePack, Package newPack) {
		List<WorkflowProcess> baseProcesses = basePack.getWorkflowProcesses().toElements(); 
		List<WorkflowProcess> newProcesses = newPack.getWorkflowProcesses().toElements(); 
		List<String> errors = new ArrayList<String>();
		I18N i18n = new I18N(LocaleContextHolder.getLocale());
		// Labels a package as id#internalVersion, e.g. "orders#3", for use in the messages.
		String basePackageInfo = String.format("%s#%s", basePack.getId(), basePack.getInternalVersion());
		String newPackageInfo = String.format("%s#%s", newPack.getId(), newPack.getInternalVersion());
		
		log.info("Szukanie niezdefiniowanych proces\u00f3w...");
		for (WorkflowProcess baseProcess : baseProcesses) {
			if (!containsById(newProcesses, baseProcess)) {
				log.info("W nowym pakiecie nie znaleziono procesu: " + baseProcess.getId());
				errors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_wystepuje_w_pakiecie_{2}", new Object[]{baseProcess.getId(), basePackageInfo, newPackageInfo}));
			}
		}
		log.info("Szukanie niezdefiniowanych proces\u00f3w zako\u0144czone. Liczba b\u0142\u0119d\u00f3w: " + errors.size());		
		return errors;
	}	
	
	/**
	 * Processes present in both versions are compared in both directions for activities and for
	 * data fields; a process missing from the new version is skipped here, since
	 * checkProcessCompatibility reports it.
	 */
	public static List<String> checkActivitiesVariablesCompatibility(Package basePack, Package newPack) {
		List<WorkflowProcess> baseProcesses = basePack.getWorkflowProcesses().toElements(); 
		List<WorkflowProcess> newProcesses = newPack.getWorkflowProcesses().toElements(); 
		List<String> activityErrors = new ArrayList<String>();
		List<String> variableErrors = new ArrayList<String>();
		I18N i18n = new I18N(LocaleContextHolder.getLocale());
		String basePackageInfo = String.format("%s#%s", basePack.getId(), basePack.getInternalVersion());
		String newPackageInfo = String.format("%s#%s", newPack.getId(), newPack.getInternalVersion());
		
		log.info("Szukanie zmian w zadaniach i zmiennych...");
		for (WorkflowProcess baseProcess : baseProcesses) {
			// The matching process object from the new version, or null if no id matches.
			WorkflowProcess newProcess = (WorkflowProcess) findById(newProcesses, baseProcess);
			if (newProcess == null) {
				log.info("Brak procesu " + baseProcess.getId() + " w nowym pakiecie. Pomijam.");
				continue;
			}
			
			List<Activity> baseActivities = baseProcess.getActivities().toElements();
			List<Activity> newActivities = newProcess.getActivities().toElements();
			// Base activities {a1, a2} against new {a1, a3} give two messages: a2 is missing from
			// the new package, and a3 from the base package.
			for (Activity baseActivity : baseActivities) {
				if (!containsById(newActivities, baseActivity)) {
					log.info("W nowym pakiecie nie znaleziono zadania: " + baseActivity.getId());
					// The message names the new package, since that is where the activity is
					// missing.
					activityErrors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_zawiera_definicji_zadania_{2}", new Object[]{baseProcess.getId(), newPackageInfo, baseActivity.getId()}));
				}
			}
			for (Activity newActivity : newActivities) {
				if (!containsById(baseActivities, newActivity)) {
					log.info("W starym pakiecie nie znaleziono zadania: " + newActivity.getId());
					// Here the activity is missing from the base package, so the base package
					// label is used; the process id is shared by both versions.
					activityErrors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_zawiera_definicji_zadania_{2}", new Object[]{baseProcess.getId(), basePackageInfo, newActivity.getId()}));
				}
			}
			
			// Only the data fields declared on the process are compared.
			List<DataField> baseVariables = baseProcess.getDataFields().toElements();			
			List<DataField> newVariables = newProcess.getDataFields().toElements();
			
			for (DataField baseVariable : baseVariables) {
				if (!containsById(newVariables, baseVariable)) {
					log.info("W nowym procesie nie znaleziono zmiennej: " + baseVariable.getId());
					variableErrors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_zawiera_definicji_zmiennej_{2}", new Object[]{baseProcess.getId(), newPackageInfo, baseVariable.getId()}));
				}
			}
			for (DataField newVariable : newVariables) {
				if (!containsById(baseVariables, newVariable)) {
					log.info("W starym pakiecie nie znaleziono zmiennej: " + newVariable.getId());
					variableErrors.add(i18n.getString("Proces_{0}_z_pakietu_{1}_nie_zawiera_definicji_zmiennej_{2}", new Object[]{baseProcess.getId(), basePackageInfo, newVariable.getId()}));
				}
			}
			
		}		
		log.info("Szukanie zmian w zadaniach i zmiennych zako\u0144czone. Liczba b\u0142\u0119d\u00f3w zada\u0144: " 
				+ activityErrors.size() + " liczba b\u0142\u0119d\u00f3w zmiennych: " + variableErrors.size());
		// Variable messages are appended after the activity messages, and the activity list itself
		// is returned.
		activityErrors.addAll(variableErrors);
		return activityErrors;
	}
	
	public static Package parseXpdlToPackage(String xpdlString) {		
		PlusworkflowXmlInterface xmlInterface = XpdlPackageManager.getInstance().getXmlInterface();
		// Parsing is delegated to the XML interface held by the package manager singleton.
		return xmlInterface.parseDocument(xpdlString, false);		
	}

	/**
	 * Scans in order and stops at the first element whose id equals that of elem.
	 */
	private static boolean containsById(List<? extends XMLCollectionElement> collection, XMLCollectionElement elem) {
		for (XMLCollectionElement item : collection) {
			if (item.getId().equals(elem.getId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the element found in the collection, not the one passed in, so callers get the other
	 * version's object; null when no id matches.
	 */
	private static XMLCollectionElement findById(List<? extends XMLCollectionElement> collection, XMLCollectionElement elem) {
		for (int i = 0; i < collection.size(); i++) {
			XMLCollectionElement item = collection.get(i);			
			if (item.getId().equals(elem.getId())) {
				return item;
			}
		}
		return null;
	}
}
