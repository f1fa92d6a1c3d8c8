/*
 * Works out which variable tables a process summary should show, from two kinds of definition in
 * the XPDL package. A process-level TABLES extended attribute holds JSON table definitions, and
 * these take priority when present. Otherwise tables are built from the VARIABLE_SET extended
 * attributes of activities: line-based text giving a table id, an optional name, variable ids and
 * per-variable hidden flags. For a whole-process summary, the tables of all activities are merged
 * and a greedy pass keeps a set in which no variable appears twice. Table titles are resolved
 * against translation maps keyed by XpdlKey paths.
 */
package com.valdador.pwfl.workflow.summary.pdf;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.summary.pdf.xpdl.ProcessSummaryPdfColumn;
import com.valdador.pwfl.workflow.summary.pdf.xpdl.ProcessSummaryPdfTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Service;

@Service
public class ProcessSummaryTableUtils {

    /**
     * Process-wide summary: JSON tables if defined, otherwise the deduplicated tables of all
     * activities.
     */
    public List<ProcessSummaryPdfTable> getProcessTables(Package processPackage,
                                                         String processDefId,
                                                         String activityDefId,
                                                         Map<String, String> processTranslations,
                                                         Locale locale) throws IOException {
        List<ProcessSummaryPdfTable> tables = getGlobalTables(processPackage, processDefId, activityDefId, processTranslations, locale);
        if (tables.isEmpty()) {
            tables = getBestTables(processPackage, processDefId, processTranslations);
        }
        return tables;
    }

    /**
     * Activity summary: JSON tables if defined, otherwise only the tables declared on the given
     * activity.
     */
    public List<ProcessSummaryPdfTable> getActivityTables(Package processPackage,
                                                          String processDefId,
                                                          String activityDefId,
                                                          Map<String, String> processTranslations,
                                                          Locale locale) throws IOException {
        List<ProcessSummaryPdfTable> tables = getGlobalTables(processPackage, processDefId, activityDefId, processTranslations, locale);
        if (tables.isEmpty()) {
            tables = getTablesFromActivity(processPackage, processDefId, activityDefId, processTranslations);
        }
        return tables;
    }

    /**
     * Returns an empty mutable list when the process has no TABLES attribute, which the callers
     * take as the cue to fall back to activity tables.
     */
    public List<ProcessSummaryPdfTable> getGlobalTables(Package processPackage, String processDefId, String activityDefId, Map<String, String> processTranslations, Locale locale) throws IOException {
        WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
        ExtendedAttribute tablesAttribute = workflowProcess
                .getExtendedAttributes()
                .getFirstExtendedAttributeForName("TABLES");
        if (tablesAttribute == null) {
            return new ArrayList<>();
        }
        String tablesJson = tablesAttribute.getVValue();
        ObjectMapper objectMapper = new ObjectMapper();
        // Jackson deserializes the JSON array straight into table objects; malformed JSON surfaces
        // as the declared IOException.
        final List<ProcessSummaryPdfTable> tables = objectMapper.readValue(tablesJson, new TypeReference<List<ProcessSummaryPdfTable>>() {
        });
        for (ProcessSummaryPdfTable processTable : tables) {
            // The raw name is the default title, replaced below when a translation is found.
            processTable.setTranslatedName(processTable.getName());
            Map<String, Map<String, String>> translationsMap = processTable.getTranslations();
            String processKey = XpdlKey.forPackage(processPackage.getId()).forProcess(processDefId).getKey();
            // The table's own translation map is keyed by process key plus "_TABLE(" + table id +
            // ")", and each entry maps a language code to a title.
            String translationKey = processKey + "_TABLE(" + processTable.getId() + ")";
            Map<String, String> translations = translationsMap != null ? translationsMap.get(translationKey) : null;
            if (translations != null && translations.get(locale.getLanguage()) != null) {
                processTable.setTranslatedName(translations.get(locale.getLanguage()));
            } else if (activityDefId != null) {
                String tableTranslationKey = XpdlKey.forPackage(processPackage.getId())
                        .forProcess(processDefId)
                        .forActivity(activityDefId)
                        .forVariableSet(processTable.getId())
                        .getKey();
                if (processTranslations != null && processTranslations.get(tableTranslationKey) != null) {
                    processTable.setTranslatedName(processTranslations.get(tableTranslationKey));
                }
            }
        }
        return tables;
    }

    /**
     * Collects every activity's tables, then greedily picks tables so that each variable appears
     * in at most one chosen table, preferring larger tables.
     */
    public List<ProcessSummaryPdfTable> getBestTables(Package processPackage, String processDefId, Map<String, String> processTranslations) {
        final WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
        List<ProcessSummaryPdfTable> tables = new ArrayList<>();
        for (Object activityObject : workflowProcess.getActivities().toElements()) {
            Activity activity = (Activity) activityObject;
            List<ProcessSummaryPdfTable> activityProcessTables = getTablesFromActivity(processPackage, processDefId, activity.getId(), processTranslations);
            tables.addAll(activityProcessTables);
        }

        // Variable ids in first-seen order; this order decides which variable drives each pick.
        List<String> variablesInTables = tables.stream()
                .flatMap(table -> table.getColumns().stream())
                .map(ProcessSummaryPdfColumn::getVarId)
                .distinct()
                .collect(Collectors.toList());

        List<ProcessSummaryPdfTable> bestTables = new ArrayList<>();
        // Example: T1[a,b] and T2[b,c]; for "a" T1 is picked, T2 is removed because it shares "b",
        // and "c" is left with no table, so it is dropped and the result is just T1.
        while (true) {
            if (variablesInTables.isEmpty()) {
                break;
            }
            String variableId = variablesInTables.get(0);
            int maxNumberOfColumns = tables.stream()
                    .filter(processTable -> containsVariable(processTable, variableId))
                    .mapToInt(processTable -> processTable.getColumns().size()).max().orElse(0);

            // A zero maximum means every table holding this variable was already removed for
            // sharing a variable with an earlier pick.
            if (maxNumberOfColumns > 0) {
                // This picks the first remaining table of that size that contains the current
                // variable, so the loop still progresses.
                final ProcessSummaryPdfTable bestTable = tables.stream()
                        .filter(table -> containsVariable(table, variableId))
                        .filter(table -> table.getColumns().size() == maxNumberOfColumns)
                        .findFirst()
                        .get();
                bestTables.add(bestTable);
                // Drops every remaining table that shares any variable with the chosen one, the
                // chosen table included, and removes those variables from the work list, so each
                // pass shrinks the list and the loop ends.
                for (ProcessSummaryPdfColumn column : bestTable.getColumns()) {
                    tables.removeIf(table -> table.getColumns().stream()
                            .anyMatch(otherColumn -> otherColumn.getVarId().equals(column.getVarId())));
                    variablesInTables.removeIf(variable -> variable.equals(column.getVarId()));
                }
            } else {
                variablesInTables.removeIf(variable -> variable.equals(variableId));
            }
        }
        return bestTables;
    }

    /**
     * Each VARIABLE_SET attribute becomes one table. The translations map must not be null, as it
     * is read without a check.
     */
    public List<ProcessSummaryPdfTable> getTablesFromActivity(Package processPackage, String processDefId, String activityDefId, Map<String, String> processTranslations) {
        WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
        Activity activity = workflowProcess.getActivity(activityDefId);
        List<ProcessSummaryPdfTable> processTables = new ArrayList<>();
        final ArrayList variableSetList = activity.getExtendedAttributes().getElementsForName("VARIABLE_SET");
        if (variableSetList == null) {
            return processTables;
        }
        for (Object variableSetAttributeObject : activity.getExtendedAttributes().getElementsForName("VARIABLE_SET")) {
            ExtendedAttribute variableSetAttribute = (ExtendedAttribute) variableSetAttributeObject;
            // The attribute value holds one entry per line.
            final List<String> values = Arrays.asList(variableSetAttribute.getVValue().split("\n"));
            // A DT_TABLE_ID= line is required; without one, get() throws NoSuchElementException.
            String tableId = values.stream()
                    .filter(value -> value.startsWith("DT_TABLE_ID="))
                    .findFirst()
                    .get();
            tableId = tableId.replace("DT_TABLE_ID=", "");

            Optional<String> optionalTableName = values.stream()
                    .filter(value -> value.startsWith("DT_TABLE_NAME="))
                    .findFirst();
            String tableName;
            if (optionalTableName.isPresent()) {
                tableName = optionalTableName.get();
                tableName = tableName.replace("DT_TABLE_NAME=", "");
            } else {
                tableName = tableId;
            }

            // Lines without "=" are taken as variable ids, and their order sets the column order.
            List<String> tableVariables = values.stream()
                    .filter(value -> !value.contains("="))
                    .collect(Collectors.toList());

            final List<ProcessSummaryPdfColumn> columns = tableVariables.stream()
                    .map(tableVariable -> new ProcessSummaryPdfColumn(tableVariable, isVariableHidden(tableVariable, values)))
                    .collect(Collectors.toList());

            String tableTranslationKey = XpdlKey.forPackage(processPackage.getId())
                    .forProcess(processDefId)
                    .forActivity(activityDefId)
                    .forVariableSet(tableId)
                    .getKey();

            // The title is the translation under the activity's variable-set key, or the
            // DT_TABLE_NAME value, or the table id.
            String translatedName = processTranslations.get(tableTranslationKey) != null ? processTranslations.get(tableTranslationKey) : tableName;
            ProcessSummaryPdfTable processTable = new ProcessSummaryPdfTable(tableId, tableName, translatedName, columns, null);
            processTables.add(processTable);
        }
        return processTables;
    }

    private boolean containsVariable(ProcessSummaryPdfTable processTable, String variableId) {
        return processTable.getColumns().stream()
                .anyMatch(column -> column.getVarId().equals(variableId));
    }

    /**
     * Looks for a line such as "DT_CONF_AMOUNT_DT_HIDDEN=TRUE" for variable AMOUNT; only the first
     * matching line counts, its value is compared case-insensitively with "true", and a missing
     * line means visible.
     */
    private boolean isVariableHidden(String variableId, List<String> values) {
        String configKey = "DT_CONF_" + variableId + "_DT_HIDDEN=";
        Optional<String> optionalConfigValue = values.stream()
                .filter(value -> value.startsWith(configKey))
                .findFirst();
        if (optionalConfigValue.isPresent()) {
            String configValue = optionalConfigValue.get().replace(configKey, "");
            return configValue.equalsIgnoreCase("true");
        }
        return false;
    }
}
