/*
 * Checks an import configuration for duplicate names and returns the findings as a list of error
 * results. Only selected processes are examined. It first looks for repeated process definition
 * ids across them, then for repeated names among each process's selected document templates. Each
 * check adds at most one error, whose localized message lists the duplicated names joined by
 * commas. Unlike the transfer validator, it does not require the processes container itself to be
 * marked selected.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessesContainer;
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

        // Without a workflow section nothing is checked and the result is an empty list. The same
        // holds for a workflow section that carries no processes section.
        if (config.getWorkflow() != null && config.getWorkflow().getProcesses() != null) {
            final ConfigurationDtoProcessesContainer processes = config.getWorkflow().getProcesses();

            // Ids are compared across all selected processes at once, and at most one error is
            // added however many ids repeat.
            validProcessNameDuplicates(processes.getOnlySelectedElements(), errors);

            // Template names are compared within one process only, so the same template name in
            // two different processes is not reported.
            for (ConfigurationDtoProcess process : processes.getOnlySelectedElements()) {
                validTemplatesNameDuplicates(process, errors);
            }
        }

        return errors;
    }

    /**
     * A process without a templates section is skipped. Only selected templates are compared, so
     * an unselected template with a repeated name does not count.
     */
    private void validTemplatesNameDuplicates(ConfigurationDtoProcess process, List<ConfigurationElementTransferValidatorResult> errors) {
        if (process.getTemplates() != null) {
            final var templates = process.getTemplates();
            final Set<String> duplicates = CollectionsUtils.findDuplicates(templates.getOnlySelectedElements()
                    .stream().map(ConfigurationDtoProcessDocumentTemplate::getTemplateName));

            // The message takes the duplicated names as its first argument and the process id as
            // its second.
            if (duplicates.size() > 0) {
                String msg = MessageHelper.getMessage(
                        "CONFIG_TRANSFER_IMPORT_VALIDATOR_PROCESS_TEMPLATES_DUPLICATE",
                        new Object[]{String.join(",", duplicates), process.getProcessDefId()});
                errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESS_TEMPLATE_DUPLICATE, msg));
            }
        }
    }

    /**
     * The process definition id serves as the process name in this check.
     */
    private void validProcessNameDuplicates(List<ConfigurationDtoProcess> processes, List<ConfigurationElementTransferValidatorResult> errors) {
        final Set<String> duplicates = CollectionsUtils.findDuplicates(processes.stream().map(ConfigurationDtoProcess::getProcessDefId));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage(
                    "CONFIG_TRANSFER_IMPORT_VALIDATOR_PROCESS_NAMES_DUPLICATE",
                    new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PROCESSES_DUPLICATE, msg));
        }
    }

}
