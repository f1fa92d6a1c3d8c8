package com.valdador.pwfl.datasource;

/**
 * The operation of the data source declaration being evaluated on the current thread; the data
 * source method may take it as a parameter.
 */
public class DataSourceContext {

    private static final ThreadLocal<DataSourceContext> CURRENT = new ThreadLocal<>();

    private final DataSourceOperation operation;

    private DataSourceContext(DataSourceOperation operation) {
        this.operation = operation;
    }

    public static DataSourceContext activate(DataSourceOperation operation) {
        DataSourceContext context = new DataSourceContext(operation);
        CURRENT.set(context);
        return context;
    }

    public static void deactivate() {
        CURRENT.remove();
    }

    public DataSourceOperation getOperation() {
        return operation;
    }
}
