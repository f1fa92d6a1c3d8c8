package com.valdador.pwfl.search.sql;

import java.util.Collections;
import java.util.Map;

/**
 * One condition of the where clause of a native query built by {@link SQLBuilder}.
 */
public interface SQLFilter {

    /**
     * The SQL condition; a value, if the filter has one, is referenced as the named parameter
     * given (":" + parameterName).
     */
    String getCondition(String parameterName);

    /**
     * The value bound to the parameter (a collection is bound as a list); null when the
     * condition takes no value.
     */
    Object getValue();

    /**
     * The named parameters of the condition built with parameterName and their values; a
     * filter holding other filters names theirs after its own.
     */
    default Map<String, Object> getParameters(String parameterName) {
        Object value = getValue();
        return value == null ? Collections.emptyMap() : Collections.singletonMap(parameterName, value);
    }
}
