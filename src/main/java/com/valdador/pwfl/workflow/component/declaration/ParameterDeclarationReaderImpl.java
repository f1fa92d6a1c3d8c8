/*
 * Converts a map of named parameter declarations to and from JSON bytes with a private
 * ObjectMapper on which the custom parameter serializer and deserializer are registered for the
 * ParameterDeclaration interface. Any failure in either direction is rethrown as
 * InvalidComponentException with the cause attached.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ParameterDeclarationReaderImpl implements ParameterDeclarationReader {

    /**
     * Captures the generic map type so readValue yields ParameterDeclaration values instead of
     * plain maps.
     */
    private final TypeReference<Map<String, ParameterDeclaration>> PARAMETERS_REF = new TypeReference<>() {
    };

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Registering both on the interface is needed because the map's value type is
     * ParameterDeclaration, which Jackson cannot instantiate by itself.
     */
    public ParameterDeclarationReaderImpl() {
        SimpleModule deserializer = new SimpleModule();
        deserializer.addDeserializer(ParameterDeclaration.class, new ParameterDeserializer());
        this.mapper.registerModule(deserializer);
        SimpleModule serializer = new SimpleModule();
        serializer.addSerializer(ParameterDeclaration.class, new ParameterSerializer());
        this.mapper.registerModule(serializer);
    }

    @Override
    public Map<String, ParameterDeclaration> deserialize(byte[] parameters) {
        try {
            return mapper.readValue(parameters, PARAMETERS_REF);
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid DataSource parameters declaration.", e);
        }
    }

    @Override
    public byte[] serializeAsBytes(Map<String, ParameterDeclaration> parameters) {
        try {
            return mapper.writeValueAsBytes(parameters);
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid DataSource parameters declaration.", e);
        }
    }

}
