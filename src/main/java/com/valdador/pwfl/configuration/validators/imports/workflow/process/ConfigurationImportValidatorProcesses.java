/*
 * Checks an imported workflow for duplicate names. It looks for repeated process definition ids
 * among the selected processes and for repeated template names within each selected process. Both
 * checks add to one shared error list, with the process-id check running first. That check adds at
 * most one error, and the template check adds at most one error per process, so each message lists
 * all offending names of its scope at once.
 */
package com.valdador.pwfl.configuration.validators.imports.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorProcesses implements ConfigurationElementTransferValidator {

    
    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();

        // When the import has no workflow section, nothing is checked and the empty list is
        // returned.
        if (config.getWorkflow() != null){
            ConfigurationDtoProcessesContainer processes = config.getWorkflow().getProcesses();
            // Only selected processes are compared, so a duplicate among unselected ones raises no
            // error. This check runs before the per-process loop, so its error precedes the
            // template errors.
            validProcessNameDuplicates(processes.getOnlySelectedElements(), errors);
            
            for(ConfigurationDtoProcess process : processes.getOnlySelectedElements()){
               validTemplatesNameDuplicates(process, errors);
            }
        }
        
        return errors;
    }

    private void validTemplatesNameDuplicates(ConfigurationDtoProcess process, List<ConfigurationElementTransferValidatorResult> errors) {
        // A process without a templates section is skipped rather than treated as having no
        // templates.
        if(process.getTemplates() != null){
            // Only the selected templates of this one process are compared, so the same template
            // name in two different processes is allowed.
            Set<String> duplicates = CollectionsUtils.findDuplicates(process.getTemplates().getOnlySelectedElements().stream()
                    .map(ConfigurationDtoProcessDocumentTemplate::getTemplateName)
                );
            if(duplicates.size() > 0){
                // The duplicated names are joined with "," and no space, and the process id is
                // added so the message shows which process holds them.
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_PROCESS_TEMPLATES_DUPLICATE",
                        String.join(",", duplicates), process.getProcessDefId());
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESS_TEMPLATE_DUPLICATE, msg));
            }
        }
    }

    private void validProcessNameDuplicates(List<ConfigurationDtoProcess> processes, List<ConfigurationElementTransferValidatorResult> errors) {
            // Processes are compared by definition id, and whatever set findDuplicates returns
            // decides whether an error is added.
            Set<String> duplicates = CollectionsUtils.findDuplicates(processes.stream().map(ConfigurationDtoProcess::getProcessDefId));

            if(duplicates.size() > 0){
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_PROCESS_NAMES_DUPLICATE",
                        String.join(",", duplicates));
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESSES_DUPLICATE, msg));
            }
    }
}
