/*
 * Spring component that turns the JSON texts stored for an application, namely its parameters,
 * condition and error handler, into an ApplicationDeclaration. One ObjectMapper, built in the
 * constructor with custom deserializers for parameter, condition and error-handler declarations,
 * parses each text against a fixed type reference. The results and the plain arguments are then
 * set on a new declaration, and any failure while reading is rethrown as
 * InvalidComponentException.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeserializer;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeserializer;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ApplicationReader {

    /**
     * Type tokens keep the generic map type at runtime, so Jackson binds each value of the
     * parameters object through the parameter deserializer.
     */
    private static final TypeReference<Map<String, ParameterDeclaration>> PARAMETERS_REF = new TypeReference<Map<String, ParameterDeclaration>>() {
    };
    private static final TypeReference<ConditionDeclaration> CONDITION_REF = new TypeReference<ConditionDeclaration>() {
    };
    private static final TypeReference<ApplicationErrorHandlerDeclaration> ERROR_HANDLER_REF = new TypeReference<ApplicationErrorHandlerDeclaration>() {
    };
    private final ObjectMapper objectMapper;

    /**
     * Registering the deserializers routes every occurrence of these types, including map values,
     * to the custom parsing code.
     */
    public ApplicationReader() {
        this.objectMapper = new ObjectMapper();
        SimpleModule parameterModule = new SimpleModule();
        parameterModule.addDeserializer(ParameterDeclaration.class, new ParameterDeserializer());
        objectMapper.registerModule(parameterModule);
        SimpleModule conditionModule = new SimpleModule();
        conditionModule.addDeserializer(ConditionDeclaration.class, new ConditionDeserializer());
        objectMapper.registerModule(conditionModule);
        SimpleModule errorHandlerModule = new SimpleModule();
        errorHandlerModule.addDeserializer(ApplicationErrorHandlerDeclaration.class, new ApplicationErrorHandlerDeserializer());
        objectMapper.registerModule(errorHandlerModule);
    }

    /**
     * The texts are parsed in the order parameters, condition, error handler; the first one to
     * fail stops the rest.
     */
    public ApplicationDeclaration readApplication(String id, String parameters, String condition, String errorHandler, boolean inactive, String customDescription) {
        try {
            Map<String, ParameterDeclaration> parametersDeclaration = objectMapper.readValue(parameters, PARAMETERS_REF);
            ConditionDeclaration conditionDeclaration = objectMapper.readValue(condition, CONDITION_REF);
            ApplicationErrorHandlerDeclaration errorHandlerDeclaration = objectMapper.readValue(errorHandler, ERROR_HANDLER_REF);
            ApplicationDeclaration applicationDeclaration = new ApplicationDeclaration(id, errorHandlerDeclaration, inactive);
            applicationDeclaration.setParameters(parametersDeclaration);
            applicationDeclaration.setCondition(conditionDeclaration);
            applicationDeclaration.setCustomDescription(customDescription);
            return applicationDeclaration;
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid application declaration.", e);
        }
    }

}
