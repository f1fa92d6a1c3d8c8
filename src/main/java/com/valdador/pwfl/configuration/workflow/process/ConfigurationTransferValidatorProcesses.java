/*
 * Checks that the selected processes of a transfer configuration refer only to users and document
 * classes that are also selected in the same configuration. Nothing is checked unless the workflow
 * section has a processes container that is itself selected. For each selected process, three
 * checks run in order: process document classes against the archive's selected classes, document
 * view users against the selected users, and document view classes against the archive's selected
 * classes. Each check adds at most one error per process. Its localized message lists the missing
 * names joined by ", " and names the process.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoArchiveContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigurationTransferValidatorProcesses implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();

        if (config.getWorkflow() != null
                && config.getWorkflow().getProcesses() != null
                && config.getWorkflow().getProcesses().getMetadata().isSelected()) {

            final ConfigurationDtoProcessesContainer processes = config.getWorkflow().getProcesses();
            final List<ConfigurationDtoProcess> processesOnlySelectedElements = processes.getOnlySelectedElements();

            // This size check only skips an empty loop; with no selected processes the result is
            // an empty list either way.
            if (processesOnlySelectedElements.size() > 0) {
                for (ConfigurationDtoProcess process : processesOnlySelectedElements) {
                    // The archive and users sections may be null. Each check then treats the
                    // section as empty, so every reference it makes is reported.
                    validProcessDocClassesExist(process, config.getArchive(), errors);
                    validViewUsersExist(process, config.getUsers(), errors);
                    validViewDocClassExist(process, config.getArchive(), errors);
                }
            }
        }

        return errors;
    }

    /**
     * Views whose user id is null, empty or whitespace are not checked. The others must equal a
     * selected user's user name exactly.
     */
    private void validViewUsersExist(ConfigurationDtoProcess process,
                                     ConfigurationDtoUsersContainer users,
                                     List<ConfigurationElementTransferValidatorResult> errors) {

        if (process.getDocumentViews() != null) {
            // A set, so a user referenced by several views is listed only once; the set's
            // iteration order decides the order in the message.
            var usersNotExist = new HashSet<String>();

            // With no users section the list stays empty, so every referenced user is reported as
            // missing.
            List<ConfigurationDtoUser> selectedUsers = new ArrayList<>();
            if (users != null) {
                selectedUsers = users.getOnlySelectedElements();
            }

            for (final ConfigurationDtoDocumentView view : process.getDocumentViews().getOnlySelectedElements()) {

                // The selected users are scanned again for each view, so the work grows with views
                // times users.
                if (StringUtils.isNotBlank(view.getUserId()) && selectedUsers.stream().noneMatch(u -> u.getUserName().equals(view.getUserId()))) {
                    usersNotExist.add(view.getUserId());
                }
            }

            if (CollectionUtils.isNotEmpty(usersNotExist)) {
                String msg = MessageHelper.getMessage(
                        "CONFIG_TRANSFER_VALIDATOR_PROCESS_VIEW_USER_NOT_EXIST",
                        new Object[]{String.join(", ", usersNotExist), process.getProcessDefId()});
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESS_VIEW_USER_NOT_EXIST, msg));
            }
        }
    }

    /**
     * Unlike the view checks, this one checks every entry of the process's doc class list, not
     * only selected ones, and skips no blank value.
     */
    private void validProcessDocClassesExist(ConfigurationDtoProcess process, ConfigurationDtoArchiveContainer archive,
                                             List<ConfigurationElementTransferValidatorResult> errors) {
        if (process.getDocClasses() != null) {
            var docClassesNotExist = new HashSet<String>();

            // With no archive or no doc classes section, this list stays empty and every class the
            // process names is reported.
            List<ConfigurationDtoDocumentClass> selectedDocClasses = new ArrayList<>();
            if (archive != null && archive.getDocClasses() != null) {
                selectedDocClasses = archive.getDocClasses().getOnlySelectedElements();
            }

            for (String docClass : process.getDocClasses().getList()) {
                // Example: the process lists "A" and "B" while the archive selects only "A"; the
                // set then holds "B" and one error is added.
                if (selectedDocClasses.stream().noneMatch(dc -> dc.getName().equals(docClass))) {
                    docClassesNotExist.add(docClass);
                }
            }

            if (CollectionUtils.isNotEmpty(docClassesNotExist)) {
                String msg = MessageHelper.getMessage(
                        "CONFIG_TRANSFER_VALIDATOR_PROCESS_DOC_CLASS_NOT_EXIST",
                        new Object[]{String.join(", ", docClassesNotExist), process.getProcessDefId()});
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESS_DOC_CLASS_NOT_EXIST, msg));
            }
        }
    }

    /**
     * Only a null doc class is skipped; unlike the user check, an empty string is still looked up
     * and reported when no class has that name.
     */
    private void validViewDocClassExist(ConfigurationDtoProcess process, ConfigurationDtoArchiveContainer archive,
                                        List<ConfigurationElementTransferValidatorResult> errors) {
        if (process.getDocumentViews() != null) {
            var docClassesNotExist = new HashSet<String>();

            // A missing archive or doc classes section leaves this empty, so every doc class named
            // by a selected view is reported.
            List<ConfigurationDtoDocumentClass> selectedDocClasses = new ArrayList<>();
            if (archive != null && archive.getDocClasses() != null) {
                selectedDocClasses = archive.getDocClasses().getOnlySelectedElements();
            }

            for (final ConfigurationDtoDocumentView view : process.getDocumentViews().getOnlySelectedElements()) {
                if (view.getDocClass() != null && selectedDocClasses.stream().noneMatch(dc -> dc.getName().equals(view.getDocClass()))) {
                    docClassesNotExist.add(view.getDocClass());
                }
            }

            if (CollectionUtils.isNotEmpty(docClassesNotExist)) {
                String msg = MessageHelper.getMessage(
                        "CONFIG_TRANSFER_VALIDATOR_PROCESS_VIEW_DOC_CLASS_NOT_EXIST",
                        new Object[]{String.join(", ", docClassesNotExist), process.getProcessDefId()});
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESS_VIEW_DOC_CLASS_NOT_EXIST, msg));
            }
        }
    }

}
