/*
 * Spring component that parses JSON text into one or many DataSourceDeclarations with an
 * ObjectMapper. Its module routes every DataSourceDeclaration through DataSourceDeserializer, and
 * any failure is rethrown as InvalidComponentException with the cause kept.
 */
package com.valdador.pwfl.datasource.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DataSourceReader {
    /**
     * Per-instance mapper that is configured only in the constructor and afterwards only read.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Type token that keeps the List element type at runtime, so Jackson applies the custom
     * deserializer to each array element.
     */
    private static final TypeReference<List<DataSourceDeclaration>> DATASOURCE_DECLARATIONS = new TypeReference<List<DataSourceDeclaration>>() {
    };

    public DataSourceReader() {
        SimpleModule dataSourceModule = new SimpleModule();
        dataSourceModule.addDeserializer(DataSourceDeclaration.class, new DataSourceDeserializer());
        this.objectMapper.registerModule(dataSourceModule);
    }

    public DataSourceDeclaration readDataSource(String jsonDeclaration) {
        try {
            // The catch covers malformed JSON as well as errors raised inside the parser, such as
            // an unknown operation name.
            return this.objectMapper.readValue(jsonDeclaration, DataSourceDeclaration.class);
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid DataSource declaration.", e);
        }
    }

    public List<DataSourceDeclaration> readDataSources(String jsonDeclarations) {
        try {
            // Expects a top-level JSON array, and every element goes through the registered
            // deserializer.
            return (List) this.objectMapper.readValue(jsonDeclarations, DATASOURCE_DECLARATIONS);
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid DataSources declarations.", e);
        }
    }
}
