package com.valdador.pwfl.search.sql;

import java.util.List;
import java.util.Map;

/**
 * Runs native queries built by {@link SQLBuilder}; rows come back as maps by column alias.
 */
public interface SQLFinder {

    List<Map<String, Object>> find(SQLBuilder builder);
}
