/*
 * Unchecked exception carrying the UUID of an expired temporary data source; getMessage builds the
 * reload hint from it on every call.
 */
package com.valdador.pwfl.datasource;

public class DataSourceCacheExpiredException extends RuntimeException {

    private String uuid;

    public DataSourceCacheExpiredException(String uuid) {
        super();
        this.uuid = uuid;
    }

    @Override
    public String getMessage() {
        return "Temporary data source expired to save server memory for UUID ["+uuid+"]. Load form again.";
    }
}
