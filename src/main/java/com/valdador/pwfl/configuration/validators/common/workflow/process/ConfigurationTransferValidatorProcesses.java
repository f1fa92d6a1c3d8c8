/*
 * Checks each selected workflow process against the archive and users sections of the same
 * configuration, and reports references that have no selected counterpart. validate runs three
 * checks per process in a fixed order: process document classes, then view users, then view
 * document classes. All three append to one shared error list. Each check adds at most one error
 * per process, which lists all missing names together with the process definition id. A process
 * can therefore add zero to three entries, in process order.
 */
package com.valdador.pwfl.configuration.validators.common.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoArchiveContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigurationTransferValidatorProcesses implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {

        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();

        // Nothing is checked unless the workflow, its processes container and that container's
        // selected flag are all set, so an unselected processes section yields an empty list even
        // when it holds processes.
        if(config.getWorkflow() != null && config.getWorkflow().getProcesses() != null && config.getWorkflow().getProcesses().getMetadata().isSelected()){
            // Only processes marked as selected take part.
            List<ConfigurationDtoProcess> processes = config.getWorkflow().getProcesses().getOnlySelectedElements();
            if(processes.size()>0){
                for(ConfigurationDtoProcess process: processes){
                    validProcessDocClassesExist(process, config.getArchive(), errors);
                    validViewUsersExist(process, config.getUsers(), errors);
                    validViewDocClassExist(process, config.getArchive(), errors);
                }
            }

        }

        return errors;
    }


    /**
     * Collects the user ids of the process's selected document views that match no selected user
     * name, and reports them as one PROCESS_VIEW_USER_NOT_EXIST error.
     */
    private void validViewUsersExist(ConfigurationDtoProcess process, ConfigurationDtoUsersContainer users,
                                     List<ConfigurationElementTransferValidatorResult> errors){

        if(process.getDocumentViews() != null){
            // A set, so an id used by several views is reported once: views naming u1, u2 and u1,
            // with only u2 selected, give {u1} and one error.
            Set<String> usersNotExist = new HashSet<>();
            // When the users container is absent, the list stays empty and every referenced user
            // is reported as missing.
            List<ConfigurationDtoUser> selectedUsers = users != null ? users.getOnlySelectedElements() : new ArrayList<>();
            for(ConfigurationDtoDocumentView view: process.getDocumentViews().getOnlySelectedElements()){
                // Views with a null, empty or whitespace-only user id are skipped.
                if(StringUtils.isNotBlank(view.getUserId())){
                    // Matching is exact and case-sensitive, and only selected users count, so a
                    // user who is present but not selected is still reported.
                    if(selectedUsers.stream().noneMatch(u -> u.getUserName().equals(view.getUserId()))){
                        usersNotExist.add(view.getUserId());
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(usersNotExist)){
                // The arguments are the missing ids joined with comma and space, then the process
                // definition id; HashSet order leaves the listing order unfixed.
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PROCESS_VIEW_USER_NOT_EXIST", new Object[]{String.join(", ", usersNotExist),
                        process.getProcessDefId()});
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESS_VIEW_USER_NOT_EXIST, msg));
            }

        }
    }

    /**
     * Checks the document class names listed on the process itself against the archive's selected
     * document classes, and reports misses as one PROCESS_DOC_CLASS_NOT_EXIST error.
     */
    private void validProcessDocClassesExist(ConfigurationDtoProcess process, ConfigurationDtoArchiveContainer archive,
                                             List<ConfigurationElementTransferValidatorResult> errors){

        if(process.getDocClasses() != null){
            Set<String> docClassesNotExist = new HashSet<>();
            // Starts empty, so a missing archive or doc classes container makes every listed class
            // count as missing.
            List<ConfigurationDtoDocumentClass> selectedDocClasses = new ArrayList<>();
            if(archive != null && archive.getDocClasses() != null){
                selectedDocClasses = archive.getDocClasses().getOnlySelectedElements();
            }
            // Every name in the process's list is checked; no selection filter applies on the
            // process side.
            for(String docClass: process.getDocClasses().getList()){
                if(selectedDocClasses.stream().noneMatch(dc -> dc.getName().equals(docClass))){
                    docClassesNotExist.add(docClass);
                }
            }
            if(CollectionUtils.isNotEmpty(docClassesNotExist)){
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PROCESS_DOC_CLASS_NOT_EXIST", new Object[]{String.join(", ", docClassesNotExist),
                        process.getProcessDefId()});
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESS_DOC_CLASS_NOT_EXIST, msg));
            }

        }
    }

    /**
     * Same pattern as the process doc class check, but reads the document class each selected view
     * points to and reports misses as PROCESS_VIEW_DOC_CLASS_NOT_EXIST.
     */
    private void validViewDocClassExist(ConfigurationDtoProcess process,
                                        ConfigurationDtoArchiveContainer archive,
                                        List<ConfigurationElementTransferValidatorResult> errors) {

        if(process.getDocumentViews() != null){
            Set<String> docClassesNotExist = new HashSet<>();
            List<ConfigurationDtoDocumentClass> selectedDocClasses = new ArrayList<>();
            if(archive != null && archive.getDocClasses() != null){
                selectedDocClasses = archive.getDocClasses().getOnlySelectedElements();
            }
            for(ConfigurationDtoDocumentView view: process.getDocumentViews().getOnlySelectedElements()){
                // Only a null doc class is skipped; unlike the user check, an empty or blank name
                // is still compared and can be reported.
                if(view.getDocClass() != null){
                    if(selectedDocClasses.stream().noneMatch(dc -> dc.getName().equals(view.getDocClass()))){
                        docClassesNotExist.add(view.getDocClass());
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(docClassesNotExist)){
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PROCESS_VIEW_DOC_CLASS_NOT_EXIST", new Object[]{String.join(", ", docClassesNotExist),
                        process.getProcessDefId()});
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESS_VIEW_DOC_CLASS_NOT_EXIST, msg));
            }

        }
    }

}
