/*
 * Holds three in-memory caches behind one lazily created singleton. The first maps a chooser key
 * to result rows, and the second groups rows recorded as invalid by activity id. The third
 * remembers which variables a chooser declaration's parameters use. On writes, put turns the
 * current activity context into a criteria map, wraps it in a DataChooserKey and appends the rows.
 * On reads, the validators build the same key from a DataChooserToValidate, so both sides must
 * produce equal keys for a hit.
 */
package com.talrarex.util.dcValidator.CacheValidator;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.dcValidator.DataChooserToValidate;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.Weigher;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DataChooserCache {

    private final CacheFactory cacheFactory;
    /**
     * Row cache keyed by chooser, activity and criteria; its weight is the number of cached rows.
     */
    private PlusWorkflowCache<DataChooserKey, DataChooserResults> cache;
    /**
     * Variables used by a declaration's parameters, keyed by package id, package version, process
     * definition id and variable id.
     */
    private PlusWorkflowCache<DataChooserCriteriaKey, List<String>> dataChooserCriteriaCache;
    /**
     * Invalid rows grouped per activity id, so invalidateInvalidValuesCache can drop all entries
     * for one activity in a single call.
     */
    private PlusWorkflowCache<String, ConcurrentMap<DataChooserKey, DataChooserResults>> invalidValuesCache;

    private static DataChooserCache INSTANCE;

    private DataChooserCache(CacheFactory cacheFactory){
        this.cacheFactory = cacheFactory;
        init();
    }

    /**
     * Both row caches share the same limit and expiry. Their weighers return row counts, so the
     * limit is counted in rows: a limit of 10000 admits about 10000 rows per cache.
     */
    private void init() {
        long max = 
                SystemProperties.getLong(DefinedSystemParameter.CACHE_DATACHOOSER_LIMIT);
        long expire = 
                SystemProperties.getLong(DefinedSystemParameter.CACHE_DATACHOOSER_EXPIREAFTER);
        InMemoryCacheConfig<DataChooserKey,DataChooserResults> cacheConfig = InMemoryCacheConfig.builder()
                .concurrencyLevel(2)
                .maximumWeight(max)
                .expireAfterWrite(Duration.ofSeconds(expire))
                .weigher(new DataChooserResultsWeighter()).build();

        this.cache = cacheFactory.createInMemoryCache(SystemCacheId.DATACHOOSER_CACHE, cacheConfig);

        InMemoryCacheConfig<String,ConcurrentMap<DataChooserKey,DataChooserResults>> invalidValuesCacheConfig = InMemoryCacheConfig.builder()
                .concurrencyLevel(2)
                .maximumWeight(max)
                .expireAfterWrite(Duration.ofSeconds(expire))
                .weigher(new InvalidDataChooserResultsWeighter()).build();

        this.invalidValuesCache = cacheFactory.createInMemoryCache(SystemCacheId.DATACHOOSER_INVALID_VALUES_CACHE, invalidValuesCacheConfig);

        // This cache has no size bound; entries are dropped only a day after they were written.
        InMemoryCacheConfig<DataChooserCriteriaKey, List<String>> criteriaCacheConfig = InMemoryCacheConfig.builder()
            .expireAfterWrite(Duration.ofDays(1))
        .build();

        this.dataChooserCriteriaCache = cacheFactory.createInMemoryCache(SystemCacheId.DATACHOOSER_CRITERIA_CACHE, criteriaCacheConfig);
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the first call needs the
     * Spring context to supply a CacheFactory bean.
     */
    public synchronized static DataChooserCache get(){
        if(INSTANCE == null){
            INSTANCE = new DataChooserCache(SpringContext.getBean(CacheFactory.class));
        }
        return INSTANCE;
    }

    /**
     * Returns the live CopyOnWriteArrayList held in the cache, not a copy, so later appends
     * through put show up in it; returns null on a miss.
     */
    public List<Map<String, String>> get(DataChooserToValidate dataChooser){
        DataChooserResults results = cache.getIfPresent(DataChooserKey.of(dataChooser));
        return results != null ? results.getResults() : null;
    }

    /**
     * Looks up in two steps, first the activity's map and then the chooser key, and returns null
     * if either step misses.
     */
    public List<Map<String, String>> getInvalidValues(DataChooserToValidate dataChooser){
        ConcurrentMap<DataChooserKey,DataChooserResults> activityCache = invalidValuesCache.getIfPresent(dataChooser.getActivityId());
        if(activityCache == null){
            return null;
        }
        DataChooserResults results = activityCache.get(DataChooserKey.of(dataChooser));
        return results != null ? results.getResults() : null;
    }

    /**
     * On a miss, calls collectVariablesUsedInParameters and caches the result. The declaration is
     * not part of the key, so a later call with the same four ids gets the first declaration's
     * list.
     */
    public List<String> getDataChooserCriteria(String variableId, String packageId,
            String packageVersion, String processDefId, DataChooserDeclaration declaration){
        try {
            var key = new DataChooserCriteriaKey(packageId, packageVersion, processDefId, variableId);
            return dataChooserCriteriaCache.getUnchecked(key, () -> {
                return declaration.collectVariablesUsedInParameters();
            });
        } catch (Throwable ex) {
            throw ex;
        }

    }

    /**
     * Custom keys are left empty here, so these rows are found only by a chooser whose custom keys
     * are also empty.
     */
    public void put(String dataChooserId, DataChooserDeclaration declaration, ActivityContextMap contextMap, List<Map<String, String>> records){
        Map<String,String> criteria = collectDataChoosersCriteria(dataChooserId, declaration, contextMap);
        put(dataChooserId, contextMap.getActivityId(), criteria, new HashMap<>(), records);
    }

    /**
     * Maps each variable used by the declaration to its current value as a string, or to "" when
     * the variable is missing or null. The process definition id is used to find the package whose
     * id and version form the criteria cache key.
     */
    private Map<String, String> collectDataChoosersCriteria(String dataChooserId, DataChooserDeclaration declaration, ActivityContextMap contextMap) {
        String processDefId = SharkFunctions.getProcessDefId(contextMap.getProcessId());
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        List<String> variablesId = getDataChooserCriteria(dataChooserId, pack.getId(), pack.getInternalVersion(), processDefId, declaration);
        Map<String,Variable> context = contextMap.getVariables();
        Map<String,String> criteria = new HashMap<>();
        variablesId.forEach((variableId) -> {
            String value = "";
            Variable variable = context.get(variableId);
            if(variable != null && variable.getValue() != null) {
                // variable set: take the value from the declared row
                if(declaration.isFromVariableSet() && variable.isArray()) {                      
                    Object[] arrayValue = (Object[]) variable.getValue();
                    Integer rowIndex = declaration.getRowNumber();
                    // Guards the row index. With rowNumber 2, an array of length 2 gives ""
                    // because 2 < 3, while length 3 gives arrayValue[2].toString().
                    if(arrayValue.length >= (rowIndex+1) && arrayValue[rowIndex] != null) {
                        value = arrayValue[rowIndex].toString();
                    }
                } else {
                    value = variable.getValueAsBasicType().toString();
                }
            }
            criteria.put(variableId, value);
        });
        return criteria;
    }

    /**
     * Appends to an existing entry instead of replacing it. The put runs again even after
     * appending, so the cache re-weighs the grown list and restarts its write expiry.
     */
    public void put(String name, String activityId, Map<String, String> formCriteria, Map<String, String> customKeys, List<Map<String, String>> records){
        DataChooserKey key = new DataChooserKey(name, activityId, formCriteria, customKeys);

        DataChooserResults results = cache.getIfPresent(key);
        if(results == null){
            results = new DataChooserResults(records);
        }else{
            results.addResults(records);
        }
        cache.put(key, results);
    }

    public void putToInvalidValues(String name, String activityId, Map<String, String> formCriteria, Map<String, String> customKeys, Map<String, String> record){
        DataChooserKey key = new DataChooserKey(name, activityId, formCriteria, customKeys);

        putToInvalidValues(key, record);
    }

    private void putToInvalidValues(DataChooserKey key, Map<String, String> record){

        // The activity's map is created on first use; each entry in it collects the invalid rows
        // of one chooser key.
        ConcurrentMap<DataChooserKey,DataChooserResults> activityCache = invalidValuesCache.getIfPresent(key.activityId);
        if(activityCache == null){
            activityCache = new ConcurrentHashMap<DataChooserKey,DataChooserResults>();
            invalidValuesCache.put(key.activityId, activityCache);
        }

        DataChooserResults results = activityCache.get(key);
        if(results == null){
            results = new DataChooserResults(new ArrayList<>());
        }

        results.addResult(record);
        activityCache.put(key, results);
        // Put the outer entry again so the cache re-weighs it and restarts its write expiry.
        invalidValuesCache.put(key.activityId, activityCache);
    }

    /**
     * A blank activity id is ignored, so no entry is removed.
     */
    public void invalidateInvalidValuesCache(String activityId) {
        if(StringUtils.isNotBlank(activityId)) {
            invalidValuesCache.invalidate(activityId);
        }
    }

    /**
     * Lombok builds equals and hashCode from all four fields, which makes instances usable as
     * value keys.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    public class DataChooserCriteriaKey {
        private String packageId; 
        private String packageVersion;
        private String processDefId;
        private String variableId;
    }

    private static final class DataChooserKey{
        private final String name;
        private final String activityId;
        private final Map<String, String> formCriteria;
        private final Map<String, String> customKeys;

        public DataChooserKey(String name, String activityId, Map<String, String> formCriteria, Map<String, String> customKeys) {
            this.name = name;
            this.activityId = activityId;

            // Both maps are copied, so later changes to the caller's maps cannot change this key's
            // hash. Both must be non-null because the copy and the loop dereference them.
            this.customKeys = new HashMap<>(customKeys);

            this.formCriteria = new HashMap<>();
            // Drops blank keys, the servlet query parameter, the chooser's own name and
            // rowIndexInTable, so they do not split entries. For example, {city=X,
            // rowIndexInTable=3} and {city=X, rowIndexInTable=5} give equal keys.
            for(String criteriaKey : formCriteria.keySet()){
                if(!StringUtils.isBlank(criteriaKey)
                        && !"GetDataChooserContentServlet_parameter_query".equals(criteriaKey)
                        && !name.equals(criteriaKey)
                        && !"rowIndexInTable".equals(criteriaKey)){
                    this.formCriteria.put(criteriaKey, formCriteria.get(criteriaKey));
                }
            }

        }

        public static DataChooserKey of(DataChooserToValidate chooser){
            return new DataChooserKey(chooser.getName(),
                    chooser.getActivityId(),
                    chooser.getCriteria(),
                    chooser.getCustomKeys());
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null){
                return false;
            }
            if(obj == this){
                return true;
            }
            // Uses an exact class comparison; the maps are compared by content through
            // EqualsBuilder, matching the fields hashed in hashCode.
            if(obj.getClass() != getClass()){
                return false;
            }
            DataChooserKey other = (DataChooserKey) obj;
            return new EqualsBuilder()
                    .append(name, other.name)
                    .append(activityId, other.activityId)
                    .append(formCriteria, other.formCriteria)
                    .append(customKeys, other.customKeys)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(name)
                    .append(activityId)
                    .append(formCriteria)
                    .append(customKeys)
                    .toHashCode();
        }
    }

    private static final class DataChooserResults{
        /**
         * CopyOnWriteArrayList lets readers iterate lists returned by get while appends run; each
         * append copies the backing array.
         */
        private CopyOnWriteArrayList<Map<String, String>> results;

        public DataChooserResults(List<Map<String, String>> results) {
            this.results = new CopyOnWriteArrayList<>(results);
        }

        public List<Map<String, String>> getResults(){
            return results;
        }

        private void addResult(Map<String, String> result){
            results.add(result);
        }

        private void addResults(List<Map<String, String>> results){
            this.results.addAll(results);
        }
    }

    private static final class DataChooserResultsWeighter implements Weigher<DataChooserKey, DataChooserResults>{
        @Override
        public int weigh(DataChooserKey key, DataChooserResults value) {
            // An empty result list weighs 0, so it does not count toward the limit.
            return value.results.size();
        }
    }

    private static final class InvalidDataChooserResultsWeighter implements Weigher<String, ConcurrentMap<DataChooserKey,DataChooserResults>>{
        @Override
        public int weigh(String key, ConcurrentMap<DataChooserKey,DataChooserResults> value) {
            // Sums rows across every chooser key of the activity: two keys holding 3 and 4 rows
            // weigh 7.
            return value.values().stream().mapToInt(result -> result.results.size()).sum();
        }
    }
}
