/*
 * Resolves the data tables defined in XPDL workflow processes and returns them as Table objects
 * with Column, Grouper and DtButton children. Full definitions come from the process-level
 * "TABLES" extended attribute: its JSON is parsed into TableInternal objects, given a translated
 * name for the locale, then copied into the public model. Heuristic tables are instead built from
 * the newline-separated key=value text of each activity's "VARIABLE_SET" attributes, then reduced
 * so that no two returned tables share a variable. The process package is found by definition id,
 * or inside Shark transactions when only a process instance id is known. Table store rows can also
 * be written back as process variables.
 */
package com.valdador.pwfl.xpdl.table;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.core.data.TableStore;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.exception.ProcessNotFoundException;
import com.valdador.pwfl.xpdl.XpdlTranslationService;
import com.valdador.pwfl.xpdl.table.internal.ColumnInternal;
import com.valdador.pwfl.xpdl.table.internal.DtButtonInternal;
import com.valdador.pwfl.xpdl.table.internal.GrouperInternal;
import com.valdador.pwfl.xpdl.table.internal.TableInternal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Slf4j
@Provides(XpdlTableService.class)
@Service
public class XpdlTableServiceImpl implements XpdlTableService {

    /**
     * Used only by getTablesWithPackageAndTranslations, to load package translations for the
     * heuristic lookups.
     */
    @Autowired
    private XpdlTranslationService xpdlTranslationService;

    /**
     * Takes the locale bound to the current thread by Spring's LocaleContextHolder.
     */
    public Table getGlobalTable(String tableId, String processDefId) {
        return getGlobalTable(tableId, processDefId, LocaleContextHolder.getLocale());
    }

    /**
     * If no package is registered for the definition id, the next overload fails with a
     * ServiceException, not a TableNotFoundException.
     */
    public Table getGlobalTable(String tableId, String processDefId, Locale locale) {
        org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance()
                .getPackageByProcessDefinitionId(processDefId);
        return getGlobalTable(tableId, processDefId, locale, processPackage);
    }

    /**
     * Parses the process's TABLES JSON, takes the first table whose id equals tableId, sets its
     * translated name and converts it. A missing attribute and an unmatched id both raise
     * TableNotFoundException. Any other failure, including a JSON parse error, is wrapped in
     * ServiceException. Each branch either assigns result or throws, so null is never returned.
     */
    public Table getGlobalTable(String tableId, String processDefId, Locale locale,
                                org.enhydra.shark.xpdl.elements.Package processPackage) {
        Table result = null;
        try {
            org.enhydra.shark.xpdl.elements.WorkflowProcess workflowProcess = processPackage
                    .getWorkflowProcess(processDefId);
            ExtendedAttribute tablesAttribute = workflowProcess.getExtendedAttributes()
                    .getFirstExtendedAttributeForName("TABLES");
            if (tablesAttribute != null) {
                List<TableInternal> tablesInternal = extractTableAttribute(tablesAttribute);
                Optional<TableInternal> oTableInternal = tablesInternal.stream().filter(
                        table -> table.getId().equals(tableId)).findFirst();
                if (oTableInternal.isPresent()) {
                    TableInternal tableInternal = oTableInternal.get();
                    // translateTable writes into tableInternal, so it must run before convertTable
                    // copies translatedName out.
                    translateTable(tableInternal, processPackage.getId(), processDefId, locale);
                    result = convertTable(tableInternal);
                } else {
                    throw new TableNotFoundException("Nie znaleziono tabeli o id: " + tableId + " w procesie o id " +
                            "definicji: " + processDefId);
                }
            } else {
                throw new TableNotFoundException("Nie znaleziono tabeli o id: " + tableId + " w procesie o id " +
                        "definicji: " + processDefId);
            }
        } catch (TableNotFoundException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
        return result;
    }

    /**
     * Uses the thread-bound locale from LocaleContextHolder, as the definition-id variant does.
     */
    public Table getGlobalTableByProcessId(String tableId, String processId) {
        return getGlobalTableByProcessId(tableId, processId, LocaleContextHolder.getLocale());
    }

    public Table getGlobalTableByProcessId(String tableId, String processId, Locale locale) {
        // The lambda cannot throw checked exceptions, so lookup failures are rethrown as
        // ServiceException. The Shark transaction ends before the table is read.
        org.enhydra.shark.xpdl.elements.Package processPackage = TransactionWrapper.get().doInSharkTransaction(tx -> {
            try {
                return XpdlPackageManager.getInstance().getPackageByProcessId(tx, processId);
            } catch (Exception e) {
                throw new ServiceException("Could not get package by process id", e);
            }
        });
        return getGlobalTableByProcessId(tableId, processId, locale, processPackage);
    }

    /**
     * Maps the process instance to its definition id in a second, separate Shark transaction, then
     * reads the table exactly as getGlobalTable does with the given package.
     */
    public Table getGlobalTableByProcessId(String tableId, String processId, Locale locale, org.enhydra.shark.xpdl.elements.Package processPackage) {
        String processDefId = TransactionWrapper.get().doInSharkTransaction(tx -> {
            try {
                return SharkFunctions.getProcessDefId(tx, processId);
            } catch (Exception e) {
                throw new ServiceException("Could not get process definition id from process id", e);
            }
        });
        return getGlobalTable(tableId, processDefId, locale, processPackage);
    }

    /**
     * Returns every table from the TABLES attribute, each translated and converted. A missing
     * attribute or an empty JSON list gives an empty list, and the package is looked up only after
     * that check. Any failure is wrapped in ServiceException.
     */
    public List<Table> getGlobalTables(String processDefId, Locale locale) {
        try {
            WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
            ExtendedAttribute tablesAttribute = workflowProcess.getExtendedAttributes()
                    .getFirstExtendedAttributeForName("TABLES");
            if (tablesAttribute != null) {
                List<TableInternal> tablesInternal = extractTableAttribute(tablesAttribute);
                if (tablesInternal.isEmpty()) {
                    return new ArrayList<>();
                }
                org.enhydra.shark.xpdl.elements.Package processPackage = SharkFunctions
                        .getPackageManager().getPackageByProcessDefinitionId(processDefId);
                return tablesInternal.stream().map(table -> {
                    translateTable(table, processPackage.getId(), processDefId, locale);
                    return convertTable(table);
                }).collect(Collectors.toList());
            } else {
                return new ArrayList<>();
            }
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Collects the VARIABLE_SET tables of every activity, then keeps only a set of tables that
     * share no variable.
     */
    @Override
    public List<Table> getHeuristicGlobalTables(String processDefId, Locale locale) {
        return getTablesWithPackageAndTranslations(processDefId, locale, (processPackage, translations) -> {
            return getBestTables(processPackage, processDefId, translations);
        });
    }

    /**
     * Returns the tables of one activity without the overlap reduction. An unknown activity id
     * gives an empty list.
     */
    public List<Table> getHeuristicGlobalTablesForActivity(String processDefId, String activityDefId, Locale locale) {
        return getTablesWithPackageAndTranslations(processDefId, locale, (processPackage, translations) ->
                getTablesFromActivityWithTranslations(processPackage, processDefId, activityDefId, translations)
        );
    }

    /**
     * Shared setup for both heuristic lookups. An unknown definition id raises
     * ProcessNotFoundException. Translations are requested for this single locale only. A missing
     * entry becomes an empty map, so extractors can call get on it without a null check.
     */
    private List<Table> getTablesWithPackageAndTranslations(String processDefId, Locale locale,
                                                            BiFunction<org.enhydra.shark.xpdl.elements.Package, 
                                                                    Map<String, String>, List<Table>> tablesExtractor) {
        org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance()
                .getPackageByProcessDefinitionId(processDefId);
        if (processPackage == null) {
            throw new ProcessNotFoundException("Nie znaleziono procesu o id definicji: " + processDefId);
        }
        Map<String, String> processTranslations = xpdlTranslationService
                .getTranslations(processPackage.getId(), Collections.singletonList(locale)).get(locale);
        if (processTranslations == null) {
            processTranslations = new HashMap<>();
        }
        return tablesExtractor.apply(processPackage, processTranslations);
    }

    /**
     * Builds a new ArrayList, which matters because getTablesWithMaxNumberOfRows removes entries
     * from the list it receives.
     */
    private List<Table> getBestTables(org.enhydra.shark.xpdl.elements.Package processPackage, String processDefId,
                                      Map<String, String> processTranslations) {
        WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
        List<Table> tables = new ArrayList<>();
        for (Object activityObject : workflowProcess.getActivities().toElements()) {
            Activity activity = (Activity) activityObject;
            List<Table> activityProcessTables = getTablesFromActivityWithTranslations(processPackage, processDefId, 
                    activity.getId(), processTranslations);
            tables.addAll(activityProcessTables);
        }
        return getTablesWithMaxNumberOfRows(tables);
    }

    // Repeatedly picks the widest table and drops every table sharing a variable with it
    private List<Table> getTablesWithMaxNumberOfRows(List<Table> tables) {
        // Example: A{x,y}, B{y,z,w}, C{v} gives variables [x,y,z,w,v]. For x, only A qualifies (2
        // columns) and is picked. A and B are removed because they share x or y, and x and y are
        // dropped from the list. z and w now match no table and are dropped. v picks C. The result
        // is [A,C]: B is lost although it is wider, because x came first.
        List<String> variablesInTables = tables.stream()
                .flatMap(table -> table.getColumns().stream())
                .map(Column::getVarId)
                .distinct()
                .collect(Collectors.toList());
        List<Table> bestTables = new ArrayList<>();
        // Each pass removes at least variableId, so the loop ends. Every pick comes from the
        // tables still left, so the picked tables share no variable with one another.
        while (!variablesInTables.isEmpty()) {
            String variableId = variablesInTables.get(0);
            // Evaluates to 0 when every table holding this variable was already removed along with
            // an earlier pick.
            int maxNumberOfColumns = tables.stream()
                    .filter(processTable -> containsVariable(processTable, variableId))
                    .mapToInt(processTable -> processTable.getColumns().size())
                    .max()
                    .orElse(0);

            // The get cannot fail, because at least one remaining table has exactly this width.
            if (maxNumberOfColumns > 0) {
                // Picks the first table of that width among the remaining tables containing
                // variableId.
                Table bestTable = tables.stream()
                        .filter(table -> containsVariable(table, variableId))
                        .filter(table -> table.getColumns().size() == maxNumberOfColumns)
                        .findFirst()
                        .get();
                bestTables.add(bestTable);
                // The removal also drops bestTable itself, since it contains its own variables, so
                // it cannot be picked again.
                for (Column column : bestTable.getColumns()) {
                    tables.removeIf(table -> table.getColumns().stream()
                            .anyMatch(column1 -> column1.getVarId().equals(column.getVarId())));
                    variablesInTables.removeIf(variable -> variable.equals(column.getVarId()));
                }
            } else {
                // This orphaned variable is dropped so the loop keeps moving toward empty.
                variablesInTables.removeIf(variable -> variable.equals(variableId));
            }
        }
        return bestTables;
    }

    /**
     * Each VARIABLE_SET value is read line by line. Example:
     * "DT_TABLE_ID=t1\nDT_TABLE_NAME=Orders\namount\nDT_CONF_amount_DT_HIDDEN=true\nstatus" yields
     * table t1 named Orders, with a hidden column amount and a visible column status. A value
     * without a DT_TABLE_ID= line throws NoSuchElementException. The name falls back to the id
     * when DT_TABLE_NAME= is absent.
     */
    private List<Table> getTablesFromActivityWithTranslations(org.enhydra.shark.xpdl.elements.Package processPackage,
                                                              String processDefId, String activityDefId,
                                                              Map<String, String> processTranslations) {
        WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
        Activity activity = workflowProcess.getActivity(activityDefId);
        List<Table> processTables = new ArrayList<>();
        // An activity id not found in the process yields no tables rather than an error.
        if (activity == null) {
            return processTables;
        }
        ArrayList variableSetList = activity.getExtendedAttributes().getElementsForName("VARIABLE_SET");
        if (variableSetList == null) {
            return processTables;
        }
        for (Object variableSetAttributeObject : activity.getExtendedAttributes().getElementsForName("VARIABLE_SET")) {
            ExtendedAttribute variableSetAttribute = (ExtendedAttribute) variableSetAttributeObject;
            List<String> values = Arrays.asList(variableSetAttribute.getVValue().split("\n"));
            String tableId = values.stream().filter(value -> value.startsWith("DT_TABLE_ID="))
                    .findFirst().get();
            tableId = tableId.replace("DT_TABLE_ID=", "");
            String tableName;
            Optional<String> optionalTableName = values.stream()
                    .filter(value -> value.startsWith("DT_TABLE_NAME="))
                    .findFirst();
            if (optionalTableName.isPresent()) {
                tableName = optionalTableName.get();
                tableName = tableName.replace("DT_TABLE_NAME=", "");
            } else {
                tableName = tableId;
            }
            // Any line that contains "=" anywhere is treated as configuration, so only lines
            // without "=" become columns, kept in their written order.
            List<String> tableVariables = values.stream().filter(value -> !value.contains("="))
                    .collect(Collectors.toList());
            List<Column> columns = tableVariables.stream().map(tableVariable -> {
                Column column = new Column();
                column.setHidden(isVariableHidden(tableVariable, values));
                column.setVarId(tableVariable);
                return column;
            }).collect(Collectors.toList());

            // Uses the translation found under the variable set's key if there is one, otherwise
            // the plain table name.
            String translatedName = getTranslatedNameForTable(processPackage, processDefId, activityDefId,
                    processTranslations, tableId, tableName);

            Table processTable = new Table();
            processTable.setId(tableId);
            processTable.setName(tableName);
            processTable.setColumns(columns);
            processTable.setTranslatedName(translatedName);
            processTables.add(processTable);
        }
        return processTables;
    }

    private String getTranslatedNameForTable(org.enhydra.shark.xpdl.elements.Package processPackage,
                                             String processDefId, String activityDefId,
                                             Map<String, String> processTranslations, String tableId, String tableName) {
        // The key is built package, then process, then activity, then variable set (table id), so
        // the same table id used in two activities can be translated separately.
        String tableTranslationKey = XpdlKey.forPackage(processPackage.getId()).forProcess(processDefId)
                .forActivity(activityDefId).forVariableSet(tableId).getKey();
        return processTranslations.get(tableTranslationKey) != null ?
                processTranslations.get(tableTranslationKey) : tableName;
    }

    /**
     * Parses VARIABLE_SET text the same way as getTablesFromActivityWithTranslations but uses no
     * translations, and takes the activity straight from the given process.
     */
    private List<Table> getTablesFromActivity(WorkflowProcess workflowProcess, String activityDefId) {
        Activity activity = workflowProcess.getActivity(activityDefId);
        List<Table> processTables = new ArrayList<>();
        ArrayList variableSetList = activity.getExtendedAttributes().getElementsForName("VARIABLE_SET");
        if (variableSetList == null) {
            return processTables;
        }
        for (Object variableSetAttributeObject : activity.getExtendedAttributes().getElementsForName("VARIABLE_SET")) {
            ExtendedAttribute variableSetAttribute = (ExtendedAttribute) variableSetAttributeObject;
            List<String> values = Arrays.asList(variableSetAttribute.getVValue().split("\n"));
            String tableId = values.stream().filter(value -> value.startsWith("DT_TABLE_ID="))
                    .findFirst().get();
            tableId = tableId.replace("DT_TABLE_ID=", "");
            String tableName;
            Optional<String> optionalTableName = values.stream()
                    .filter(value -> value.startsWith("DT_TABLE_NAME="))
                    .findFirst();
            if (optionalTableName.isPresent()) {
                tableName = optionalTableName.get();
                tableName = tableName.replace("DT_TABLE_NAME=", "");
            } else {
                tableName = tableId;
            }
            List<String> tableVariables = values.stream().filter(value -> !value.contains("="))
                    .collect(Collectors.toList());
            List<Column> columns = tableVariables.stream().map(tableVariable -> {
                Column column = new Column();
                column.setHidden(isVariableHidden(tableVariable, values));
                column.setVarId(tableVariable);
                return column;
            }).collect(Collectors.toList());
            Table processTable = new Table();
            processTable.setId(tableId);
            processTable.setName(tableName);
            processTable.setColumns(columns);
            // No translations are consulted here, so the translated name is just the raw name.
            processTable.setTranslatedName(tableName);
            processTables.add(processTable);
        }
        return processTables;
    }

    private boolean containsVariable(Table processTable, String variableId) {
        return processTable.getColumns().stream().anyMatch(column -> column.getVarId().equals(variableId));
    }

    /**
     * For variable "amount" it looks for a line starting "DT_CONF_amount_DT_HIDDEN=". The first
     * such line wins, and "true" in any case (e.g. "TRUE") hides the column. Any other value, or
     * no such line, leaves the column visible.
     */
    private boolean isVariableHidden(String variableId, List<String> values) {
        String configKey = "DT_CONF_" + variableId + "_DT_HIDDEN=";
        Optional<String> optionalConfigValue = values.stream().filter(value -> value.startsWith(configKey))
                .findFirst();
        if (optionalConfigValue.isPresent()) {
            String configValue = optionalConfigValue.get().replace(configKey, "");
            return configValue.equalsIgnoreCase("true");
        }
        return false;
    }

    /**
     * A new ObjectMapper is built on every call. The date format lets "yyyy-MM-dd HH:mm:ss"
     * strings fill the creation and modification dates. Parse errors reach both callers, which
     * wrap them in ServiceException.
     */
    private List<TableInternal> extractTableAttribute(ExtendedAttribute tablesAttribute)
            throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        objectMapper.setDateFormat(dateFormat);
        String tablesJson = tablesAttribute.getVValue();
        return objectMapper.readValue(tablesJson, new TypeReference<List<TableInternal>>() {
        });
    }

    /**
     * Writes a table store into process variables. With no rows, every variable named in
     * getVariableType is set to "" so old values are cleared. Otherwise each field's values from
     * all records are joined with ";" in record order: rows {a:1,b:x} and {a:2,b:y} give a="1;2"
     * and b="x;y". Null values become the text "null" through String.valueOf. A field missing from
     * a row is left out of its join.
     */
    public void setTableStore(TableStore tableStore, String processId) {
        Map<String, String> tableStoreVariablesMap;
        if (tableStore.getData().isEmpty()) {
            tableStoreVariablesMap = tableStore.getVariableType().keySet().stream().collect(Collectors.toMap(Function.identity(),varId -> ""));
        } else {
            tableStoreVariablesMap = tableStore.getData().stream()
                    .flatMap(rec -> rec.getFields().entrySet().stream())
                    .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(e -> String.valueOf(e.getValue()), Collectors.joining(";"))));
        }

        // ProcessService is fetched from the Spring context on each call rather than injected.
        ProcessService processService = SpringContext.getBean(ProcessService.class);
        Map<String, Object> ctx = processService.getProcessContext(processId);
        // Merges into the existing context, so variables not in the store keep their values and
        // only matching keys are overwritten before the whole context is saved.
        ctx.putAll(tableStoreVariablesMap);
        processService.setProcessContext(processId, ctx);
    }

    /**
     * Untranslated counterpart of getHeuristicGlobalTables that works on an already loaded
     * WorkflowProcess. Each table's translated name equals its raw name.
     */
    public List<Table> getHeuristicGlobalTables(WorkflowProcess workflowProcess) {
        List<Table> tables = new ArrayList<>();
        for (Object activityObject : workflowProcess.getActivities().toElements()) {
            Activity activity = (Activity) activityObject;
            List<Table> activityProcessTables = getTablesFromActivity(workflowProcess, activity.getId());
            tables.addAll(activityProcessTables);
        }
        return getTablesWithMaxNumberOfRows(tables);
    }

    /**
     * The translated name first defaults to the raw name, so a null locale, no translations, or no
     * entry for this table all leave it unchanged. Translations are keyed by the process key plus
     * "_TABLE(id)", then by language code only: a de_DE locale looks up "de".
     */
    private void translateTable(TableInternal tableInternal, String packageId, String processDefId, Locale locale) {
        tableInternal.setTranslatedName(tableInternal.getName());
        if (locale == null) {
            return;
        }
        Map<String, Map<String, String>> translationsMap = tableInternal.getTranslations();
        if (translationsMap == null) {
            return;
        }
        String processKey = XpdlKey.forPackage(packageId).forProcess(processDefId).getKey();
        String translationKey = processKey + "_TABLE(" + tableInternal.getId() + ")";

        Map<String, String> translations = translationsMap.get(translationKey);
        if (translations != null) {
            String translatedName = translations.get(locale.getLanguage());
            if (translatedName != null) {
                tableInternal.setTranslatedName(translatedName);
            }
        }
    }

    /**
     * Copies the parsed definition into the public model field by field. Nested columns, groupers
     * and buttons are converted into new LinkedLists that keep their JSON order.
     */
    private Table convertTable(TableInternal tableInternal) {
        return Table.builder()
                .id(tableInternal.getId())
                .name(tableInternal.getName())
                .creationDate(tableInternal.getCreationDate())
                .modificationDate(tableInternal.getModificationDate())
                .columns(convertColumns(tableInternal.getColumns()))
                .groupers(convertGroupers(tableInternal.getGroupers()))
                .dtButtons(convertDtButtons(tableInternal.getDTButtons()))
                .translatedName(tableInternal.getTranslatedName())
                .clicksToEdit(tableInternal.getClicksToEdit())
                .build();
    }

    private List<Column> convertColumns(List<ColumnInternal> columnInternals) {
        return columnInternals.stream()
                .map(this::convertColumn)
                .collect(Collectors.toCollection(LinkedList::new));
    }

    private Column convertColumn(ColumnInternal columnInternal) {
        return Column.builder()
                .varId(columnInternal.getVarId())
                .readonly(columnInternal.isReadonly())
                .hidden(columnInternal.isHidden())
                .differentReadonly(columnInternal.isDifferentReadonly())
                .differentHidden(columnInternal.isDifferentHidden())
                .build();
    }

    private List<Grouper> convertGroupers(List<GrouperInternal> grouperInternals) {
        // Each grouper keeps only its column id and sort direction.
        return grouperInternals.stream()
                .map(grouperInternal -> new Grouper(grouperInternal.getColumnId(), grouperInternal.getDirection()))
                .collect(Collectors.toCollection(LinkedList::new));
    }

    private List<DtButton> convertDtButtons(List<DtButtonInternal> dtButtonInternals) {
        return dtButtonInternals.stream()
                .map(this::convertDtButton)
                .collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * Copies every button field one to one, including the button's definition id and its vsId.
     */
    private DtButton convertDtButton(DtButtonInternal dtButtonInternal) {
        return DtButton.builder()
                .globalId(dtButtonInternal.getGlobalId())
                .buttonId(dtButtonInternal.getButtonId())
                .name(dtButtonInternal.getName())
                .destination(dtButtonInternal.getDestination())
                .icon(dtButtonInternal.getIcon())
                .tooltip(dtButtonInternal.getTooltip())
                .disabled(dtButtonInternal.isDisabled())
                .buttonDefId(dtButtonInternal.getButtonDefId())
                .vsId(dtButtonInternal.getVsId())
                .build();
    }

}
