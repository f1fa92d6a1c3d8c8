/*
 * Fills in imported grid rows through data chooser automapping: for a chooser column with active
 * automapping it queries the chooser, picks the best matching record, and writes that record's
 * mapped values into the row and into the activity's variables. The constructor resolves the
 * process definition and package inside a Shark transaction, builds a graph from each chooser to
 * the variables its mappings fill, and builds the working variables by merging the activity
 * context with the imported columns. execute then walks every row and column, skipping columns
 * that are mapping targets because their values come from a parent chooser, and recursing into
 * child choosers. The variables map and a best-candidate cache are shared across all rows, so
 * values mapped for one column can feed the criteria of later lookups; the cache is cleared when
 * execute finishes.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserCaller;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.declaration.AutoMappingConfig;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * State is built once in the constructor from the given config and is then read and updated by
 * execute.
 */
@Slf4j
public class AutoMappingTask {

    /**
     * SimpleDateFormat is not thread-safe; this instance is static and shared by all tasks, so it is
     * used under its own lock.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Collaborators are taken from the Spring context when the task is constructed, so the context
     * must already be running when the task is created with new.
     */
    private final DataChooserCaller dataChooserCaller = SpringContext.getBean(DataChooserCaller.class);

    private final VariableFactory variableFactory = SpringContext.getBean(VariableFactory.class);

    /**
     * Supplies the stored activity context that resolveVariables overlays with the config's
     * context and the imported data.
     */
    private final ActivityService activityService = SpringContext.getBean(ActivityService.class);

    private final String processId;

    private final String activityId;

    /**
     * Set by resolveProcessInfo together with pack; both key every declaration lookup, so they
     * must be set before any other resolve step runs.
     */
    private String processDefId;

    private org.enhydra.shark.xpdl.elements.Package pack;

    /**
     * Edges from a data chooser id to each variable its mappings fill. A variable that appears as
     * a value is filled by its parent chooser, so execute does not process it as a column.
     * HashMultimap keeps a single edge for each pair.
     */
    private final Multimap<String, String> mappedVariables = HashMultimap.create();

    /**
     * Imported rows, each a map from column (variable id) to its raw cell value; the list order
     * gives the row number.
     */
    private final List<Map<String, Object>> data;

    /**
     * Choosers named here never run automapping, whatever their declarations say.
     */
    private final Set<String> dataChoosersWithSuspendedAutomappings;

    /**
     * An empty set means every column is processed.
     */
    private final Set<String> columnsToProcess;

    /**
     * Built by resolveVariables and then changed in place by updateVariableWithMappedValue, so
     * criteria built later read values mapped earlier.
     */
    private Map<String, Variable> variables;

    /**
     * When true, imported values replace array contents and row i uses slot i. When false,
     * imported values are appended after the existing ones.
     */
    private final boolean override;

    /**
     * Stores the chosen record per chooser and criteria for the length of one execute run.
     */
    private final BestCandidateCache bestCandidateCache = new BestCandidateCache();

    /**
     * Resolution order matters: the process definition and package must be known before
     * declarations can be fetched for the mapping graph and the automapping checks. The asserts
     * reject a blank process or activity id and a null or empty row list, so data.get(0) is always
     * valid later.
     */
    public AutoMappingTask(AutoMappingExecutorConfig config) {
        this.processId = config.getProcessId();
        this.activityId = config.getActivityId();
        this.data = config.getGridData();

        Assert.hasText(this.processId,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.hasText(this.activityId,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.notEmpty(this.data,
                "[Assertion failed] - this collection must not be empty: it must contain at least 1 element");

        this.override = config.isOverrideCurrentGridValues();
        // Sets missing from the config become empty ones; an empty columnsToProcess then means all
        // columns.
        this.dataChoosersWithSuspendedAutomappings = this.ensureNotNullCollection(config.getDataChoosersWithSuspendedAutomappings(), new HashSet<>());
        this.columnsToProcess = this.ensureNotNullCollection(config.getColumnsToProcess(), new HashSet<>());

        this.resolveProcessInfo();
        this.resolveMappedVariables();
        this.resolveVariables(config.getActivityContext());
        log.info("Override: {}", override);
        log.info("Datachoosers with suspended automappings: {}", String.join(", ", dataChoosersWithSuspendedAutomappings));
        log.info("Columns To Process: {}", columnsToProcess.isEmpty() ? "ALL" : String.join(",", columnsToProcess));
        log.info("Mapped variables by datachoosers: {}", String.join(", ", mappedVariables.values()));
    }

    /**
     * Returns the fallback only for null; an empty collection is kept as given.
     */
    private <T> T ensureNotNullCollection(T collection, T emptyCollection) {
        if (collection == null) {
            return emptyCollection;
        }
        return collection;
    }

    /**
     * Both lookups take the Shark transaction. Their results fill processDefId and pack, which
     * every later declaration lookup depends on.
     */
    private void resolveProcessInfo() {
        TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkRunnable) sharkTransaction -> Exceptions.rethrow(() -> {
            this.processDefId = SharkFunctions.getProcessDefId(sharkTransaction, this.processId);
            this.pack = XpdlPackageManager.getInstance().getPackageByProcessId(sharkTransaction, this.processId);
        }, RuntimeException::new));
    }

    /**
     * Only the keys of row 0 are scanned, so the graph is built from the first row's columns
     * alone. Columns excluded by columnsToProcess are left out.
     */
    private void resolveMappedVariables() {
        data.get(0).forEach((variableId, value) -> {
            if (shouldProcessColumn(variableId)) {
                resolveMappedVariablesByImportedData(variableId);
            }
        });
    }

    private boolean shouldProcessColumn(String column) {
        return CollectionUtils.isEmpty(columnsToProcess) || columnsToProcess.contains(column);
    }

    /**
     * Blank column names, and columns without active automapping, add nothing to the graph.
     */
    private void resolveMappedVariablesByImportedData(String variableId) {
        if (StringUtils.isNotBlank(variableId) && shouldInvokeAutomapping(variableId)) {
            resolveMappedVariables(variableId);
        }
    }

    /**
     * Depth-first walk. A chooser that is already a key is skipped, which ends repeat visits once
     * it has an edge. A mapping is ignored when it points at the chooser itself or at a variable
     * whose set already holds this chooser, so no back edge is added. Example: A maps B and B maps
     * A; visiting A adds A->B and then visits B, where B->A is dropped because A's set holds B.
     * Children are followed only if the parent does not suspend propagation and the child has
     * active automapping.
     */
    private void resolveMappedVariables(String datachooserId) {
        if (!mappedVariables.containsKey(datachooserId)) {
            DataChooserDeclaration dataChooserDeclaration = getDeclaration(datachooserId);
            boolean suspendChildrenPropagation = dataChooserDeclaration.getAutoMapping().isSuspendChildrenPropagation();

            dataChooserDeclaration.getMappings().values().stream()
                    .filter(mapping -> StringUtils.isNotBlank(mapping.getVariable()))
                    .filter(mapping -> !datachooserId.equals(mapping.getVariable()) && !mappedVariables.get(mapping.getVariable()).contains(datachooserId))
                    .forEach(mapping -> {
                        mappedVariables.put(datachooserId, mapping.getVariable());
                        if (!suspendChildrenPropagation && shouldInvokeAutomapping(mapping.getVariable())) {
                            resolveMappedVariables(mapping.getVariable());
                        }
                    });
        }
    }

    /**
     * Declarations come from DataChooserDeclarationCache, keyed by package, process definition and
     * chooser id.
     */
    private DataChooserDeclaration getDeclaration(String datachooserId) {
        return DataChooserDeclarationCache.get().get(this.pack, this.processDefId, datachooserId);
    }

    /**
     * The suspended set takes priority over the declaration, and a declaration without an
     * automapping config counts as inactive.
     */
    private boolean shouldInvokeAutomapping(String variableId) {
        if (dataChoosersWithSuspendedAutomappings.contains(variableId)) {
            return false;
        }
        AutoMappingConfig autoMapping = DataChooserDeclarationCache.get()
                .get(this.pack, this.processDefId, variableId)
                .getAutoMapping();
        return (autoMapping != null) && autoMapping.isActive();
    }

    /**
     * With override, an imported column replaces the activity value. Without override it is
     * appended to a non-empty existing array: existing ["X", "Y"] and imported ["A", "B", "C"]
     * give ["X", "Y", "A", "B", "C"]. If the existing array is empty, the imported column replaces
     * it.
     */
    private void resolveVariables(Map<String, Object> contextOverride) {
        final Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
        // Values from the config's context take priority over stored values that have the same
        // key.
        activityContext.putAll(contextOverride);
        final Map<String, Variable> activityContextMap = variableFactory.createVariables(processId, activityId, activityContext, contextOverride.isEmpty());
        final Map<String, Object> dataContext = convertDataToContext();
        final Map<String, Variable> dataContextMap = variableFactory.createVariables(processId, activityId, dataContext, false);
        final Map<String, Object> mergedValues = new HashMap<>();
        // Only keys that the factory turned into variables are merged; any other entry in
        // dataContext is dropped.
        dataContext.keySet().forEach(key -> {
            if (dataContextMap.containsKey(key)) {
                if (this.override) {
                    mergedValues.put(key, dataContextMap.get(key).getValue());
                } else {
                    Variable importedVariable = dataContextMap.get(key);
                    Variable variable = activityContextMap.get(key);
                    if (shouldJoinValues(variable)) {
                        mergedValues.put(key, ArrayUtils.addAll((Object[]) variable.getValue(), (Object[]) importedVariable.getValue()));
                    } else {
                        mergedValues.put(key, importedVariable.getValue());
                    }
                }
            }
        });
        // The merged values are written into the activity variables, which is why each merged key
        // needs a matching entry in activityContextMap.
        mergedValues.forEach((variableId, value) -> activityContextMap.get(variableId).setValue(value));
        this.variables = activityContextMap;
    }

    /**
     * Null, empty, or a single null or blank element all count as empty, so an existing [""] is
     * replaced rather than turning into ["", "A"].
     */
    private boolean shouldJoinValues(Variable variable) {
        if (variable != null && variable.isArray()) {
            Object[] value = (Object[]) variable.getValue();
            if (value == null || value.length == 0) {
                return false;
            } else if (value.length == 1 && (value[0] == null || StringUtils.isBlank(value[0].toString()))) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Pivots rows into columns: each processed column becomes one String array whose length is
     * data.size().
     */
    private Map<String, Object> convertDataToContext() {
        final Map<String, Object> dataContext = new HashMap<>();
        IntStream.range(0, data.size()).forEach(row -> data.get(row).forEach((key, value) -> {
            if (shouldProcessColumn(key)) {
                addToContext(dataContext, key, value, row);
            }
        }));
        return dataContext;
    }

    private void addToContext(Map<String, Object> dataContext, String key, Object value, int row) {
        // Cells are normalised the same way as lookup values; for example, Double 3.0 becomes "3".
        String sValue = resolveImportedValue(value);
        // The array is created the first time the column is seen, and later rows reuse it.
        if (!dataContext.containsKey(key)) {
            dataContext.put(key, new String[data.size()]);
        }
        // Values of one column are kept one element per row, e.g. rows "A", "B" give ["A", "B"],
        // which createVariables then turns into the imported array. Row i stays at index i even
        // when a value holds ";", and a row without the column leaves its element null.
        ((String[]) dataContext.get(key))[row] = sValue;
    }

    /**
     * Returns one result map per imported row, in the same order. Mapping-target columns are not
     * copied here; their values arrive only through a parent chooser's lookup in the same row.
     * Columns excluded by columnsToProcess pass through unchanged.
     */
    public List<Map<String, Object>> execute() {
        final List<Map<String, Object>> resultData = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            log.info("Processing row number {}", i);
            Map<String, Object> resultRecord = new HashMap<>();
            Map<String, Object> record = data.get(i);
            log.info("Original data for row {}: {}", i, record);
            for (String variableId : record.keySet()) {
                if (!mappedVariables.values().contains(variableId)) {
                    if (shouldProcessColumn(variableId)) {
                        log.info("Processing variable [{}] from original data.", variableId);
                        // Converts the row number into the slot this row occupies in the column's
                        // array variable.
                        Integer index = resolveTableIndex(variables.get(variableId), i);
                        execute(variableId, record, resultRecord, index);
                    } else {
                        log.info("Don't process [{}], because it is marked not to process.", variableId);
                        log.info("Writing value [{}] to result", record.get(variableId));
                        resultRecord.put(variableId, record.get(variableId));
                    }
                } else {
                    log.info("Don't process [{}] now, because it will be set as mapping.", variableId);
                }
            }
            log.info("Final data for row {}: {}", i, resultRecord);
            resultData.add(resultRecord);
        }
        // Candidates are reused only within one run, so a later execute queries the choosers
        // again.
        this.bestCandidateCache.invalidateAll();
        return resultData;
    }

    /**
     * The column's own value goes into the result first. A chooser with active automapping then
     * adds its looked-up mappings, which may overwrite that value through its self mapping. The
     * method returns the same resultRecord it was given.
     */
    private Map<String, Object> execute(String variableId, Map<String, Object> importedRecord, Map<String, Object> resultRecord, Integer rowIndex) {
        resultRecord.put(variableId, resolveValueIfMapped(variableId, importedRecord.get(variableId)));
        if (shouldInvokeAutomapping(variableId)) {
            String value = resolveImportedValue(importedRecord.get(variableId));
            resultRecord.putAll(getDataChooserMappingsResult(variableId, value, rowIndex, importedRecord));
        } else {
            log.info("Variable [{}] is not a datachooser or has disabled autommappings. Skip.", variableId);
        }
        return resultRecord;
    }

    /**
     * Mapping targets are turned into strings so they match looked-up values; other columns keep
     * their raw type.
     */
    private Object resolveValueIfMapped(String variableId, Object value) {
        if (mappedVariables.values().contains(variableId)) {
            return resolveImportedValue(value);
        } else {
            return value;
        }
    }

    /**
     * Turns a value into text. Null gives "". A Double has its trailing zeros dropped and no
     * exponent, so 1000.0 gives "1000". A Date gives yyyy-MM-dd, and any other value uses
     * toString. A conversion error is logged, and toString is used instead.
     */
    private String resolveImportedValue(Object value) {
        if (value == null) {
            return "";
        }
        try {
            if (value instanceof Double) {
                BigDecimal bigDecimal = new BigDecimal(value.toString());
                return bigDecimal.stripTrailingZeros().toPlainString();
            } else if (value instanceof Integer) {
                BigInteger bigInteger = new BigInteger(value.toString());
                return bigInteger.toString();
            } else if (value instanceof Date) {
                synchronized (dateFormatter) {
                    return dateFormatter.format(((Date) value));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return value.toString();
    }

    /**
     * Finds the record that best matches variableValue for this chooser and returns a map from
     * variable id to value for the row, including values from child choosers reached through its
     * mappings.
     */
    private Map<String, Object> getDataChooserMappingsResult(String variableId, String variableValue, Integer rowIndex, Map<String, Object> importedRecord) {
        if (!shouldInvokeAutomapping(variableId)) {
            return new HashMap<>();
        }

        log.info("Variable {} is a datachooser with automapping enabled. Searching for mappings.", variableId);
        DataChooserDeclaration dataChooserDeclaration = DataChooserDeclarationCache.get().get(this.pack, this.processDefId, variableId);
        dataChooserDeclaration.fromVariableSet(rowIndex);

        AutoMappingConfig autoMapping = dataChooserDeclaration.getAutoMapping();
        Map<String, Object> record = new HashMap<>();

        // A blank value never queries the chooser; the automapping config decides whether the
        // mapped variables are cleared as well.
        if (StringUtils.isBlank(variableValue)) {
            record.putAll(handleEmptyValue(variableId, dataChooserDeclaration));
        } else {
            // The self mapping is the one whose variable is this chooser; its id names the result
            // column that is matched and sorted on. Optional.get throws NoSuchElementException if
            // the declaration has no such mapping.
            MappingDeclaration selfMapping = getSelfMappingDeclaration(variableId, dataChooserDeclaration);
            Map<String, String> bestCandidate;
            if (dataChooserDeclaration instanceof OldDataChooserDeclaration) {
                bestCandidate = findBestCandidateForOldDataChooser((OldDataChooserDeclaration) dataChooserDeclaration, selfMapping, variableId, variableValue);
            } else {
                bestCandidate = findBestCandidateForComponentDataChooser(dataChooserDeclaration, selfMapping, variableId, variableValue, rowIndex);
            }
            // Result columns are keyed by mapping id and renamed to variable ids; columns without
            // a mapping are dropped.
            Map<String, Object> bestCandidateMappedToVariables = convertMappingsIdToVariablesId(bestCandidate, dataChooserDeclaration.getMappings());
            log.info("Found best candidate [{}]", bestCandidateMappedToVariables);
            // Drops values for any parent chooser of this one, so a child's lookup cannot
            // overwrite the chooser that led to it.
            bestCandidateMappedToVariables = removeParentDcFromResult(variableId, bestCandidateMappedToVariables);
            record.putAll(bestCandidateMappedToVariables);
        }

        // Variables are updated before children run, so the criteria built for them read this
        // row's new values.
        updateVariablesWithMappedValues(record, rowIndex);

        // Children are skipped only when this chooser got a non-blank value for itself and
        // suspends propagation. When its own value is blank or missing, the children are still
        // processed.
        if (!MapUtils.isEmpty(record) && !StringUtils.isBlank((String) record.get(variableId))
                && autoMapping.isSuspendChildrenPropagation()) {
            log.info("Skip processing mappings of datachooser [{}]", variableId);
        } else {
            log.info("Processing mappings of datachooser [{}]", variableId);
            // Self and parent mappings are excluded, as in the graph. When this chooser's value is
            // non-blank, a child is looked up with the value just mapped to it; otherwise the
            // child's imported cell is processed as a column.
            dataChooserDeclaration.getMappings().values().stream()
                    .filter(mapping -> !variableId.equals(mapping.getVariable()) && !mappedVariables.get(mapping.getVariable()).contains(variableId))
                    .forEach(mapping -> {
                        if (!MapUtils.isEmpty(record) && !StringUtils.isBlank((String) record.get(variableId))) {
                            record.putAll(getDataChooserMappingsResult(mapping.getVariable(), (String) record.get(mapping.getVariable()), rowIndex, importedRecord));
                        } else {
                            // execute writes into record itself and returns it, so this putAll
                            // only adds the same entries again.
                            record.putAll(execute(mapping.getVariable(), importedRecord, record, rowIndex));
                        }
                        // Syncs the variables after each child, so the next child's criteria can
                        // see its values.
                        updateVariablesWithMappedValues(record, rowIndex);
                    });
        }

        return record;
    }

    /**
     * A failure on one variable is logged and does not stop the others.
     */
    private void updateVariablesWithMappedValues(Map<String, Object> record, Integer importedDataIndex) {
        record.forEach((variableId, value) -> {
            try {
                updateVariableWithMappedValue(variableId, value, importedDataIndex);
            } catch (Exception e) {
                log.error("Could not set mapped value {} to variable {}", value, variableId);
                log.error(e.getMessage(), e);
            }
        });
    }

    /**
     * Ids without a working variable are ignored. The value is turned into a string and then
     * converted by the variable's type. For an array, only the element at index changes, after the
     * array has been grown to include it.
     */
    private void updateVariableWithMappedValue(String variableId, Object value, Integer index) {
        Variable variable = variables.get(variableId);
        if (variable != null) {
            String convertedValue = resolveImportedValue(value);
            if (variable.isArray()) {
                ensureVariableValueProperLength(variable, index + 1);
                Type<?> elementType = ((ArrayType) variable.getType()).getElementType();
                Object[] variableValue = (Object[]) variable.getValue();
                variableValue[index] = elementType.convert(convertedValue);
                variable.setValue(variableValue);
            } else {
                variable.setValue(variable.getType().convert(convertedValue));
            }
        }
    }

    private void ensureVariableValueProperLength(Variable variable, int length) {
        Object[] values = getVariableValueWithProperLength(variable, length);
        variable.setValue(values);
    }

    /**
     * Returns the current array when it is already long enough. Otherwise it builds a new array of
     * the element's Java type, copies the existing values and fills the rest with the type's
     * default. With override the array grows to exactly length; without it, it grows by one full
     * batch of rows. Example: current length 2, needed length 4, 3 imported rows give a new length
     * of 5.
     */
    @SuppressWarnings("unchecked")
    private <T> T[] getVariableValueWithProperLength(Variable variable, int length) {
        T[] value = (T[]) variable.getValue();
        if (length > value.length) {
            if (!this.override) {
                length = value.length + this.data.size();
            }
            Type<T> elementType = ((ArrayType) variable.getType()).getElementType();
            T[] values = (T[]) Array.newInstance(elementType.javaType(), length);
            for (int i = 0; i < length; i++) {
                values[i] = value.length > i ? value[i] : elementType.defaultValue();
            }
            return values;
        }
        return value;
    }

    /**
     * Without override, the imported rows sit at the end of the array: a length of 5 with 3
     * imported rows puts row 0 in slot 2 and row 2 in slot 4.
     */
    private Integer resolveTableIndex(Variable variable, Integer importedDataIndex) {
        Integer variableValuelength = ((Object[]) variable.getValue()).length;
        return override ? importedDataIndex : (variableValuelength - this.data.size() + importedDataIndex);
    }

    /**
     * With clearMapped, every mapped variable is set to "", including the chooser's own one if it
     * has a self mapping. Otherwise only the chooser itself is blanked.
     */
    private Map<String, Object> handleEmptyValue(String variableId, DataChooserDeclaration dataChooserDeclaration) {
        Map<String, Object> record = new HashMap<>();
        if (dataChooserDeclaration.getAutoMapping().isClearMapped()) {
            log.info("Value to process is empty and clearMapped property is set to true, so all mappings will be cleared.");
            dataChooserDeclaration.getMappings().values()
                    .forEach(mapping -> record.put(mapping.getVariable(), ""));
        } else {
            log.info("Value to process is empty and clearMapped property is set to false, so mappings won't be cleared.");
            record.put(variableId, "");
        }
        return record;
    }

    /**
     * Criteria use the declaration's own row number rather than a row index passed in. On a cache
     * miss, the class named in the declaration is loaded and its getDataChooserResult is called
     * reflectively for the first 20 rows, sorted ascending on the self mapping column. The raw
     * rows are stored in DataChooserCache under this activity before the best one is picked and
     * remembered.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> findBestCandidateForOldDataChooser(OldDataChooserDeclaration declaration, MappingDeclaration selfMapping, String variableId, String variableValue) {
        Map<String, String> criteria = resolveCriteria(declaration.getCriteria(), variableValue, declaration.getRowNumber());
        Map<String, String> bestCandidate = bestCandidateCache.get(variableId, criteria, declaration.getCustomKeys());
        if (bestCandidate == null) {
            PlusClassLoader classLoader = new PlusClassLoader();
            List<Map<String, String>> data = (List<Map<String, String>>) classLoader.executeClassMethod(
                    declaration.getClassName(),
                    "getDataChooserResult",
                    new Object[]{0, 20, selfMapping.getId(), "ASC", criteria, declaration.getCustomKeys()},
                    new Class[]{int.class, int.class, String.class, String.class, Map.class, Map.class});
            DataChooserCache.get().put(variableId, this.activityId, criteria, declaration.getCustomKeys(), data);
            bestCandidate = findBestCandidate(data, declaration.getAutoMapping(), selfMapping, variableValue);
            bestCandidateCache.put(variableId, criteria, declaration.getCustomKeys(), bestCandidate);
        }
        return bestCandidate;
    }

    /**
     * Builds the criteria: the value under the query key, the row index ("" when null), and one
     * entry for each non-blank criteria variable, stored without any "#" prefix. A missing or null
     * variable gives "". For an array, the element at rowIndex is used when it exists and is
     * non-null, so ["a", null] at index 1 gives "".
     */
    private Map<String, String> resolveCriteria(List<String> criteriaVariables, String variableValue, Integer rowIndex) {
        Map<String, String> criteria = new HashMap<>();
        criteria.put("GetDataChooserContentServlet_parameter_query", variableValue);
        criteria.put("rowIndexInTable", rowIndex != null ? rowIndex.toString() : "");
        criteriaVariables.forEach(variableId -> {
            if (StringUtils.isNotBlank(variableId)) {
                String sValue = "";
                boolean wholeColumn = variableId.startsWith("#"); // "#"+variableId oznacza cała kolumnę w gridzie, nie tylko wartość dla danego rowIndex
                if (wholeColumn) {
                    variableId = variableId.substring(1);
                }
                Variable variable = variables.get(variableId);
                if (variable != null && variable.getValue() != null) {
                    if (variable.isArray() && !wholeColumn) {
                        Object[] value = (Object[]) variable.getValue();
                        if (value.length >= (rowIndex + 1) && value[rowIndex] != null) {
                            sValue = value[rowIndex].toString();
                        }
                    } else {
                        // Scalars, and arrays requested as a whole column, use the basic-type form
                        // of the entire value.
                        sValue = variable.getValueAsBasicType().toString();
                    }
                }
                criteria.put(variableId, sValue);
            }
        });
        return criteria;
    }

    /**
     * The list of criteria variables comes from DataChooserCache for this package version and
     * process, and the cache key leaves out custom keys. On a miss the chooser is called with the
     * current variables passed along.
     */
    private Map<String, String> findBestCandidateForComponentDataChooser(DataChooserDeclaration declaration, MappingDeclaration selfMapping, String variableId, String variableValue, Integer rowIndex) {
        List<String> criteriaVariables = DataChooserCache.get()
                .getDataChooserCriteria(variableId, this.pack.getId(), this.pack.getInternalVersion(), this.processDefId, declaration);
        Map<String, String> criteria = this.resolveCriteria(criteriaVariables, variableValue, rowIndex);
        Map<String, String> bestCandidate = bestCandidateCache.get(variableId, criteria);
        if (bestCandidate == null) {
            ComponentQueryData queryData = buildComponentQueryData(variableValue, selfMapping, rowIndex);
            DataChooserResult result = dataChooserCaller.call(variableId, processId, activityId, declaration, queryData, this.variables);
            bestCandidate = findBestCandidate(result.getData(), declaration.getAutoMapping(), selfMapping, variableValue);
            bestCandidateCache.put(variableId, criteria, bestCandidate);
        }
        return bestCandidate;
    }

    /**
     * Picks one record from a page of results. An empty result gives an empty map, and a single
     * result is taken as is, even if it fails the value match or the filter. Otherwise records are
     * ranked: exact, exact ignoring case, prefix, prefix ignoring case, then the rest. With
     * filterValue, records that do not contain the value (ignoring case) are dropped first.
     */
    private Map<String, String> findBestCandidate(List<Map<String, String>> data, AutoMappingConfig autoMapping, MappingDeclaration selfMapping, String dataChooserValue) {
        if (CollectionUtils.isEmpty(data)) {
            return new HashMap<>();
        }
        if (data.size() == 1) {
            return data.get(0);
        }

        List<Map<String, String>> exactCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> exactNotCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> leftCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> leftNotCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> otherCandidates = new ArrayList<>();
        String dataChooserValueLC = dataChooserValue.toLowerCase();

        data.forEach(record -> {
            // A record without the self column compares as "".
            String value = StringUtils.defaultString(record.get(selfMapping.getId()));
            if (!autoMapping.isFilterValue() || (autoMapping.isFilterValue() && StringUtils.containsIgnoreCase(value, dataChooserValue))) {
                if (value.equals(dataChooserValue)) {
                    exactCaseSensitiveCandidates.add(record);
                } else {
                    String valueLC = value.toLowerCase();
                    if (valueLC.equals(dataChooserValueLC)) {
                        exactNotCaseSensitiveCandidates.add(record);
                    } else if (value.startsWith(dataChooserValue)) {
                        leftCaseSensitiveCandidates.add(record);
                    } else if (valueLC.startsWith(dataChooserValueLC)) {
                        leftNotCaseSensitiveCandidates.add(record);
                    } else {
                        otherCandidates.add(record);
                    }
                }
            }
        });
        // A single case-sensitive exact match wins even when onlyUnique is set.
        if (exactCaseSensitiveCandidates.size() == 1) {
            return exactCaseSensitiveCandidates.get(0);
        }
        List<Map<String, String>> orderedCandidates = new ArrayList<>();
        orderedCandidates.addAll(exactCaseSensitiveCandidates);
        orderedCandidates.addAll(exactNotCaseSensitiveCandidates);
        orderedCandidates.addAll(leftCaseSensitiveCandidates);
        orderedCandidates.addAll(leftNotCaseSensitiveCandidates);
        orderedCandidates.addAll(otherCandidates);
        // The first ranked record is returned unless onlyUnique is set and more than one record
        // survived. Example: for value "ab" against "AB" and "Ab", both are exact matches ignoring
        // case, so onlyUnique gives an empty map; without onlyUnique the result is "AB", the first
        // in result order.
        return ((orderedCandidates.size() > 0) && (orderedCandidates.size() == 1 || !autoMapping.isOnlyUnique())) ? orderedCandidates.get(0) : new HashMap<>();
    }

    private Map<String, Object> convertMappingsIdToVariablesId(Map<String, String> record, Map<String, MappingDeclaration> mappings) {
        Map<String, Object> convertedRecord = new HashMap<>();
        record.forEach((mappingId, value) -> {
            MappingDeclaration mapping = mappings.get(mappingId);
            if (mapping != null) {
                convertedRecord.put(mapping.getVariable(), value);
            }
        });
        return convertedRecord;
    }

    /**
     * Keeps only the entries whose variable is not a chooser that has this one among its mapped
     * variables.
     */
    private Map<String, Object> removeParentDcFromResult(String datachooserId, Map<String, Object> data) {
        return data.entrySet().stream()
                .filter(entry -> !mappedVariables.get(entry.getKey()).contains(datachooserId))
                .collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
    }

    private MappingDeclaration getSelfMappingDeclaration(String variableId, DataChooserDeclaration dataChooserDeclaration) {
        return dataChooserDeclaration.getMappings().values().stream().filter(mapping -> variableId.equals(mapping.getVariable())).findFirst().get();
    }

    /**
     * Requests page 0 of size 20, sorted on the self mapping's id, along with the value and the
     * row index.
     */
    private ComponentQueryData buildComponentQueryData(String variableValue, MappingDeclaration mappingDeclaration, Integer rowIndex) {
        Pagination pagination = Pagination.create(new Sorter(mappingDeclaration.getId()), 0, 20);
        return new ComponentQueryData(pagination, variableValue, rowIndex);
    }

    /**
     * Returns a copy of every mapping-target variable, with duplicates removed.
     */
    public Set<String> getMappedVariables() {
        return new HashSet<>(mappedVariables.values());
    }

}
