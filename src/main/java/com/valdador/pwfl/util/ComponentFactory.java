package com.valdador.pwfl.util;

/**
 * Klasa umożliwiająca korzystanie z komponentów (np. QueryExecutor) poza kontenerem Springa.
 */
public class ComponentFactory {

    public static QueryExecutor getQueryExecutor() {
        return SpringContext.getBean(QueryExecutor.class);
    }
}
