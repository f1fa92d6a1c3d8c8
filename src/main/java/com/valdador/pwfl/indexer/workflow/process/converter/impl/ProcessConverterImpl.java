/*
 * Turns a process, taken either as a live Process or as stored ProcessMeta with its variable rows,
 * into a ProcessModel for indexing. Each path asks the variable converter for header and
 * variable-set values, builds ProcessDetails from the matching source and stamps the indexing id
 * and date. Details fetch the process's translations by process id, fold them into language-keyed
 * name and description maps with the untranslated text under "key", and resolve the initiator's
 * user id from the user-name cache. Spring's class-level @Transactional makes the public methods
 * transactional.
 */
package com.valdador.pwfl.indexer.workflow.process.converter.impl;

import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.UserIdCache;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.indexer.workflow.variable.converter.VariableValueConverter;
import com.valdador.pwfl.indexer.workflow.variable.finder.model.ProcessVariables;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessTranslationService;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
@Provides(ProcessConverter.class)
public class ProcessConverterImpl implements ProcessConverter {

    @Autowired
    private ProcessTranslationService processTranslationService;
    @Autowired
    private VariableValueConverter variableValueConverter;
    @Autowired
    private UserIdCache userIdCache;

    @Override
    public ProcessModel convert(Process process, String indexingId, Date indexingDate) {
        ProcessVariables processVariables = variableValueConverter.buildProcessVariableValues(process);
        return ProcessModel.builder()
                .processDetails(buildProcessDetails(process))
                .headerVariables(processVariables.getHeaderVariables())
                .variableSetVariables(processVariables.getVariableSetVariables())
                .indexingId(indexingId)
                .indexingDate(indexingDate)
                .build();
    }

    @Override
    public ProcessModel convertFromMeta(ProcessMeta meta, List<ProcessDataMeta> variablesMeta, String indexingId, Date indexingDate) {
        ProcessVariables processVariables = variableValueConverter.buildProcessVariableValuesFromMeta(meta, variablesMeta);
        return ProcessModel.builder()
                .processDetails(buildProcessDetailsFromMeta(meta))
                .headerVariables(processVariables.getHeaderVariables())
                .variableSetVariables(processVariables.getVariableSetVariables())
                .indexingId(indexingId)
                .indexingDate(indexingDate)
                .build();
    }

    @Override
    public ProcessModel convert(Process process) {
        // The single-argument form sets no indexing id and uses the current time as the indexing
        // date.
        return convert(process, null, new Date());
    }

    @Override
    public ProcessDetails buildProcessDetails(Process process) {
        ProcessDefinition processDefinition = process.getProcessDefinition();
        // Translations are fetched once here and shared by the name and description maps.
        List<ProcessTranslationTable> translations = processTranslationService.getByProcessId(process.getProcessId());
        return ProcessDetails.builder()
                .processId(process.getProcessId())
                .packageId(processDefinition.getPackageId())
                .processDefId(processDefinition.getProcessDefinitionId())
                .packageVersion(processDefinition.getProcessDefinitionVersion())
                .name(getProcessNameTranslationMap(process.getName(), translations))
                .description(getProcessDescriptionTranslationMap(process.getRawDescription(), translations))
                .state(process.getState())
                .createdDate(process.getCreatedTime())
                .startedDate(process.getStartedTime())
                .endDate(process.getLastStateTime())
                .deadlineDate(process.getLimitTime())
                .initiator(getInitiator(process.getResourceRequesterId()))
                .version(process.getObjectVersion())
                .build();
    }

    @Override
    public ProcessDetails buildProcessDetailsFromMeta(ProcessMeta processMeta) {
        // The meta path fetches translations the same way, keyed by the meta's process id.
        List<ProcessTranslationTable> translations = processTranslationService.getByProcessId(processMeta.getProcessId());
        return ProcessDetails.builder()
                .processId(processMeta.getProcessId())
                .packageId(processMeta.getPackageId())
                .processDefId(processMeta.getProcessDefinitionId())
                .packageVersion(Long.valueOf(processMeta.getProcessDefinitionVersion()))
                .name(getProcessNameTranslationMap(processMeta.getName(), translations))
                .description(getProcessDescriptionTranslationMap(processMeta.getDescription(), translations))
                .state(processMeta.getProcessState())
                .createdDate(new Date(processMeta.getCreatedTime()))
                .startedDate(new Date(processMeta.getStartedTime()))
                .endDate(new Date(processMeta.getLastStateTime()))
                .deadlineDate(new Date(processMeta.getLimitTime()))
                .initiator(getInitiator(processMeta.getResourceRequesterId()))
                .version((long) processMeta.getObjectVersion())
                .build();
    }

    /**
     * Pairs the given user name with the id the cache resolves for it, storing whatever the lookup
     * returns.
     */
    private UserModel getInitiator(String userName) {
        return UserModel.builder()
                .userId(userIdCache.getUserIdByUsername(userName))
                .userName(userName)
                .build();
    }

    private Map<String, String> getProcessNameTranslationMap(String keyValue, List<ProcessTranslationTable> translations) {
        // Collectors.toMap throws IllegalStateException if two translations share a language, and
        // NullPointerException if any name is null.
        Map<String, String> translationMap = translations.stream()
                .collect(Collectors.toMap(ProcessTranslationTable::getLanguage, ProcessTranslationTable::getName));
        // Added after the translations, so it overrides any translation whose language is
        // literally "key"; for example en "Invoice" and de "Rechnung" with raw name "invoice_proc"
        // give {en=Invoice, de=Rechnung, key=invoice_proc}.
        translationMap.put("key", keyValue);
        return translationMap;
    }

    private Map<String, String> getProcessDescriptionTranslationMap(String keyValue, List<ProcessTranslationTable> translations) {
        Map<String, String> translationMap = translations.stream()
                .collect(Collectors.toMap(ProcessTranslationTable::getLanguage, v -> v.getDescription() != null ? v.getDescription() : ""));
        translationMap.put("key", keyValue);
        return translationMap;
    }
}
