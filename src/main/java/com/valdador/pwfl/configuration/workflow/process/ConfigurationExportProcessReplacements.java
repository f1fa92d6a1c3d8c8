/*
 * Keeps the replacements whose process definition id equals the given one and converts them to
 * export DTOs; the caller reads all replacements once and passes the same list for every process,
 * so this method only filters it.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessReplacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessReplacements {

    public List<ConfigurationDtoProcessReplacement> exportConfiguration(String processDefId, List<Replacement> allReplacements) {
        List<Replacement> processReplacements = allReplacements.stream().filter(r -> r.getProcessDefId().equals(processDefId)).collect(Collectors.toList());
        return ConfigurationDtoProcessReplacementConverter.convertToDto(processReplacements);
    }

}
