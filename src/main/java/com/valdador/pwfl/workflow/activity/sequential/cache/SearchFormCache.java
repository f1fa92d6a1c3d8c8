/*
 * Keeps one map per HTTP session from search id to encoded search form, created on first use and
 * stored in the searchFormCache session attribute. The map is kept in access order and drops its
 * least recently used entry once it holds more than CACHE_SIZE entries, so each session keeps at
 * most 100 forms.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import jakarta.servlet.http.HttpSession;

import org.springframework.stereotype.Service;

@Service
public class SearchFormCache {
    public static final int CACHE_SIZE = 100;

    /**
     * Synchronized on the service instance, so two requests in one session cannot each store a new
     * map and lose each other's entries.
     */
    public synchronized Map<String, String> getCache(HttpSession session) {
        Optional<Object> cacheAttribute = Optional.ofNullable(session.getAttribute("searchFormCache"));
        Map<String, String> cache = (Map<String, String>) cacheAttribute.orElse(generateCacheMap());
        session.setAttribute("searchFormCache", cache);

        return cache;
    }

    private <K, V> Map<K, V> generateCacheMap() {
        // With the access-order flag, each get counts as use, so a form that is read often is not
        // evicted. The wrapper synchronizes single map calls.
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(CACHE_SIZE, 1f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
                return size() > CACHE_SIZE;
            }
        });
    }

    public void cacheSearchForm(HttpSession session, String searchId, String encodedSearchForm) {
        Map<String, String> cache = getCache(session);
        cache.put(searchId, encodedSearchForm);
    }

    public Optional<String> getValueFromCache(HttpSession session, String searchId) {
        Map<String, String> cache = getCache(session);

        return Optional.ofNullable(cache.get(searchId));
    }
}
