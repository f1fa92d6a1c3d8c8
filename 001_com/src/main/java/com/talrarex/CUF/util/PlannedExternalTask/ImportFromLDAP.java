package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import org.apache.log4j.Logger;

/**
 * Klasa definiująca zadanie planowane odpowiedzialne za import użytkowników z domeny LDAP
 * do bazy danych aplikacji.
 */
public class ImportFromLDAP extends AbstractAdvancedTask {
	
	public static Logger log = Logger.getLogger(ImportFromLDAP.class);

	/**
	 * 
	 * Metoda uruchamiana w trakcie zaplanowanego zadania odpowiedzialnego za import użytkowników z domeny LDAP
	 * do bazy danych aplikacji.
	 * 
	 * @param domainName Nazwa domeny użytkowników w bazie danych aplikacji asocjowanej z domeną LDAP
	 * @param formFilter Filtr importu użytkowników z LDAPa
	 * @param domainGroup Nazwa grupy na którą mają być dodani importowani użytkownicy 
	 * @param toDefaultGroup Wartość informująca, czy importowani użytkownicy mają być przypisani do grupy domyślnej 
	 * @param toLDAPGroup Wartość informująca, czy importowani użytkownicy mają być przypisani do grup z LDAPa 
	 * @param createGroup Wartość informująca, czy mają zostać zaimportowane grupy z LDAPa 
	 * @param synchronize Wartość informująca, czy mapowanie pomiędzy użytkownikami z LDAPa, a tymi z bazy danych ma zostać zsynchronizowane 
	 * @param defaultUser Login użytkownika na którego zadanie planowane zostanie przypisane 
	 */
	@AdvancedTask(
			name = "ldapImport.scheduledtask.name", 
			description = "ldapImport.scheduledtask.description", 
			cancelable = false,
			translator = com.talrarex.util.scheduledTasks.annotation.AdvancedTask.Translator.I18N)
	public void importFromLDAP(
			
			@TaskParam(
					name = "Nazwa_domeny"
					) String domainName,
			
			@TaskParam(
					name = "Filtr_importu"
					) String formFilter,
			
			@TaskParam(
					name = "ldapImport.defaultGroup",
					description = "ldapImport.defaultGroup_desc"
					) String domainGroup,
			
			@TaskParam(
					name = "ldapImport.toDefaultGroup",
					description = "ldapImport.toDefaultGroup_desc"
					) String toDefaultGroup,
			
			@TaskParam(
					name = "ldapImport.toLDAPGroup",
					description = "ldapImport.toLDAPGroup_desc"
					) String toLDAPGroup,
			
			@TaskParam(
					name = "ldapImport.createGroup",
					description = "ldapImport.createGroup_desc"
					) String createGroup,
			
			@TaskParam(
					name = "ldapImport.synchronize",
					description = "ldapImport.synchronize_desc"
					) String synchronize,
			
			@TaskParam(
					name = "ldapImport.defaultUser",
					description = "ldapImport.defaultUser_desc"
					) String defaultUser
	) {
		
		// Boolean.parseBoolean yields true only for "true" in any letter case; null, empty or any
		// other text such as "1" or "yes" becomes false, so a flag left unset disables that
		// option.
		try {
			boolean synchronizeBool = Boolean.parseBoolean(synchronize);
			boolean toDefaultGroupBool = Boolean.parseBoolean(toDefaultGroup);
			boolean toLDAPGroupBool = Boolean.parseBoolean(toLDAPGroup);
			boolean createGroupBool = Boolean.parseBoolean(createGroup);
			// The booleans are passed in a different order than the task parameters: synchronize
			// goes last among them, after createGroup.
			LDAPManager.addUsersFromLdap(domainName, formFilter, domainGroup, toDefaultGroupBool, toLDAPGroupBool,
					createGroupBool, synchronizeBool, defaultUser);
		} catch (TooManyUsersException e) {
			// Only the license limit is caught and logged; the task then ends normally, and any
			// other exception from the import still escapes this method.
			log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej "+LicenseAccessor.getInstance().getMaxUsers());
		}
	}
	
	
}
