/*
 * Contract for adding, changing and reading system parameters, either as entities or as cached
 * read-only copies.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;

/**
 * Reading and changing the system parameters stored in the database.
 */
public interface SystemParameterService {

    /**
     * Declares a checked exception, so every caller must handle SystemParameterAlreadyExists.
     */
    void create(SystemParameter parameter) throws SystemParameterAlreadyExists;

    void update(SystemParameter parameter);

    SystemParameter getParameter(String key);

    SystemParameterDto getParameterFromCache(String key);

    boolean updateValue(String newDtoValue, SystemParameter systemParameter);
}
