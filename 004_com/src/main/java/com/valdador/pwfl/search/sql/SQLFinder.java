package com.valdador.pwfl.search.sql;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;
import java.util.Map;

/**
 * Runs native queries built by {@link SQLBuilder}; rows come back as maps by column alias or as
 * objects of the given type.
 */
public interface SQLFinder {

    List<Map<String, Object>> find(SQLBuilder builder);

    CountedResult<Map<String, Object>> find(SQLBuilder builder, Integer start, Integer limit);

    <T> List<T> find(SQLBuilder builder, Class<T> type);

    <T> CountedResult<T> find(SQLBuilder builder, Class<T> type, Integer start, Integer limit);
}
