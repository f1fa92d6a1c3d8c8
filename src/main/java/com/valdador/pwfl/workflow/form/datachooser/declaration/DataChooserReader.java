/*
 * Turns a JSON string into a DataChooserDeclaration through an ObjectMapper whose module sends
 * that type to DataChooserDeserializer, and reports read failures as InvalidComponentException.
 */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class DataChooserReader {

	/**
	 * One shared type token, reused by every read.
	 */
	private static final TypeReference<DataChooserDeclaration> DATACHOOSER_REF = new TypeReference<DataChooserDeclaration>() {
		// Empty for TypeReference
	};
	private final ObjectMapper objectMapper;

	/**
	 * Registering the module makes readValue use the custom deserializer for this type instead of
	 * Jackson's default bean mapping.
	 */
	public DataChooserReader() {
		objectMapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		module.addDeserializer(DataChooserDeclaration.class, new DataChooserDeserializer());
		objectMapper.registerModule(module);
	}

	public DataChooserDeclaration readDataChooser(String dataChooserJson) {
		try {
			return objectMapper.readValue(dataChooserJson, DATACHOOSER_REF);
		} catch (IOException e) {
			throw new InvalidComponentException("Invalid data chooser declaration: " + dataChooserJson, e);
		}
	}

}
