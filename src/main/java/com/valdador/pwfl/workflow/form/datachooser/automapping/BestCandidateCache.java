/*
 * Memoizes the best candidate row found for a data chooser under given criteria and optional
 * custom keys. The entries live in a plain HashMap owned by this object and are removed only by
 * invalidateAll. Lookups build the same composite key as puts, so an equal chooser id, filtered
 * criteria and custom keys reach the same entry.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

public class BestCandidateCache {

    private Map<BestCandidateKey, Map<String, String>> cache = new HashMap<>();

    public void invalidateAll() {
        this.cache.clear();
    }

    public void put(String dataChooserId, Map<String, String> criteria, Map<String, String> bestCandidate) {
        this.put(dataChooserId, criteria, new HashMap<>(), bestCandidate);
    }

    /**
     * The two-argument overloads pass an empty custom-key map, so they share entries with
     * four-argument calls whose custom keys are empty.
     */
    public void put(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys, Map<String, String> bestCandidate) {
        cache.put(new BestCandidateKey(dataChooserId, criteria, customKeys), bestCandidate);
    }

    public Map<String, String> get(String dataChooserId, Map<String, String> criteria) {
        return this.get(dataChooserId, criteria, new HashMap<>());
    }

    public Map<String, String> get(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys) {
        return cache.get(new BestCandidateKey(dataChooserId, criteria, customKeys));
    }

    @Data
    class BestCandidateKey {
        private String dataChooserId;
        private final Map<String, String> criteria;
        private final Map<String, String> customKeys;

        public BestCandidateKey(String dataChooserId, Map<String, String> criteria, Map<String, String> customKeys) {
            this.dataChooserId = dataChooserId;
            this.customKeys = new HashMap<>(customKeys);
            this.criteria = resolveCriteria(criteria);
        }

        // Blank keys and the row index are not part of the cache key
        private Map<String, String> resolveCriteria(Map<String, String> criteria) {
            // For example, {rowIndexInTable=3, city=Oslo} reduces to {city=Oslo}, so rows that
            // differ only in index share a candidate. The three-argument collect into HashMap
            // accepts null values, which Collectors.toMap would reject.
            return criteria
                    .entrySet()
                    .stream()
                    .filter(entry -> StringUtils.isNotBlank(entry.getKey()) && !"rowIndexInTable".equals(entry.getKey()))
                    .collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
        }
    }

}
