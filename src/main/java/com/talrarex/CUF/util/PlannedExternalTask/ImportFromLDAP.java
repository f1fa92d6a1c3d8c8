/*
 * Runs an LDAP user import as a scheduled task, in one form with an import filter and one without.
 * The form without a filter logs its inputs and calls the filtered form with an empty filter. That
 * form turns the string flags into booleans and passes everything to LDAPManager.addUsersFromLdap.
 * If the import goes over the license's user limit, it is logged as a warning and the task ends
 * normally, without throwing.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;

import org.apache.log4j.Logger;

public class ImportFromLDAP extends AbstractAdvancedTask {
    /**
     * A single static logger shared by both overloads, so debug traces and license warnings go to
     * the same category.
     */
    public static Logger log = Logger.getLogger(ImportFromLDAP.class);

    /**
     * Task entry without an import filter; it declares the same task name and description as the
     * filtered overload.
     */
    @AdvancedTask(name = "ldapImport.scheduledtask.name", description = "ldapImport.scheduledtask.description", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void importFromLDAP(@TaskParam(name = "Nazwa_domeny") String domainName,
                               @TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc") String DN_path,
                               @TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc") String defaultGroup,
                               @TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc") String toDefaultGroup,
                               @TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc") String toLDAPGroup,
                               @TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc") String createGroup,
                               @TaskParam(name = "ldapImport.synchronize", description = "ldapImport.synchronize_desc") String synchronize,
                               @TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc") String defaultUser,
                               @TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") String excludedGroups) {
        // Logs the inputs at debug level before delegating, so the values a scheduled run received
        // can be traced.
        log.debug("************************ importFromLDAP(domainName=" + domainName + ", DN_path=" + DN_path + ", defaultGroup=" + defaultGroup
                + ", toLDAPGroup=" + toLDAPGroup + ", createGroup=" + createGroup + ", synchronize=" + synchronize
                + ", defaultUser=" + defaultUser + ", excludedGroups=" + excludedGroups + ") *************************");
        // Fills the filter argument with an empty string; the other arguments keep their order and
        // pass through unchanged.
        importFromLDAP(domainName, DN_path, "", defaultGroup, toDefaultGroup, toLDAPGroup, createGroup, synchronize,
                defaultUser, excludedGroups);
    }

    @AdvancedTask(name = "ldapImport.scheduledtask.name", description = "ldapImport.scheduledtask.description", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void importFromLDAP(@TaskParam(name = "Nazwa_domeny") String domainName,
                               @TaskParam(name = "DN_path", description = "ldapImport.DN_path.desc") String DN_path,
                               @TaskParam(name = "importFilter", description = "ldapImport.importFilter.desc") String filter,
                               @TaskParam(name = "ldapImport.defaultGroup", description = "ldapImport.defaultGroup_desc") String defaultGroup,
                               @TaskParam(name = "ldapImport.toDefaultGroup", description = "ldapImport.toDefaultGroup_desc") String toDefaultGroup,
                               @TaskParam(name = "ldapImport.toLDAPGroup", description = "ldapImport.toLDAPGroup_desc") String toLDAPGroup,
                               @TaskParam(name = "ldapImport.createGroup", description = "ldapImport.createGroup_desc") String createGroup,
                               @TaskParam(name = "ldapImport.synchronize", description = "ldapImport.synchronize_desc") String synchronize,
                               @TaskParam(name = "ldapImport.defaultUser", description = "ldapImport.defaultUser_desc") String defaultUser,
                               @TaskParam(name = "ldapImport.excludedGroups", description = "ldapImport.excludedGroups_desc") String excludedGroups) {
        // The try block covers only TooManyUsersException; any other exception from parsing or the
        // import leaves the task.
        try {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" gives
            // true, while "yes", "1", an empty string or null all give false; a mistyped flag
            // quietly turns the option off.
            boolean synchronizeBool = Boolean.parseBoolean(synchronize);
            boolean toDefaultGroupBool = Boolean.parseBoolean(toDefaultGroup);
            boolean toLDAPGroupBool = Boolean.parseBoolean(toLDAPGroup);
            boolean createGroupBool = Boolean.parseBoolean(createGroup);

            // The filter comes third, and defaultGroup, defaultUser and excludedGroups are passed
            // as raw strings; any parsing of them is left to LDAPManager.
            LDAPManager.addUsersFromLdap(domainName, DN_path, filter, defaultGroup, toDefaultGroupBool, toLDAPGroupBool,
                    createGroupBool, synchronizeBool, defaultUser, excludedGroups);
        } catch (TooManyUsersException e) {
            // Reads the user limit from the LicenseAccessor singleton only when this exception
            // occurs, so the warning shows the limit that was exceeded.
            log.warn("Użytkownicy nie zostali zaimportowani. Licencja systemu nie pozwala na liczbę użytkowników powyżej " + LicenseAccessor.getInstance().getMaxUsers());
        }

    }

}
