/*
 * Writes a parameter declaration as JSON: a single value becomes one object, and an array
 * declaration becomes a JSON array of such objects. Each object carries the type name, the value
 * converted by the type's own serializeJson, and the wholeColumn flag. These are the fields
 * ComponentParser reads back.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.support.JsonSerializable;

import java.io.IOException;
import java.util.List;

public class ParameterSerializer extends JsonSerializer<ParameterDeclaration> {

    @Override
    public void serialize(ParameterDeclaration parameter, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The casts rely on isArray: single declarations return one ParameterValue, array ones a
        // List of them.
        if (!parameter.isArray()) {
            ParameterValue parameterValue = (ParameterValue) parameter.getValue();
            writeObject(parameterValue, gen);
        } else {
            List<ParameterValue> parameterValues = (List<ParameterValue>) parameter.getValue();
            gen.writeStartArray();
            for (ParameterValue parameterValue : parameterValues) {
                writeObject(parameterValue, gen);
            }
            gen.writeEndArray();
        }
    }

    private void writeObject(ParameterValue parameterValue, JsonGenerator gen) throws IOException {
        Type<?> parameterType = parameterValue.getType();
        // Only values whose type implements JsonSerializable produce an object; for other types
        // nothing is written.
        if (parameterType instanceof JsonSerializable) {
            gen.writeStartObject();
            gen.writeStringField("type", parameterValue.getType().name());
            gen.writeObjectField("value", readValue(parameterValue));
            gen.writeBooleanField("wholeColumn", parameterValue.getWholeColumn());
            gen.writeEndObject();
        }
    }

    /**
     * Repeats the caller's instanceof check, so when called from writeObject this path always goes
     * through serializeJson.
     */
    private Object readValue(ParameterValue parameterValue) {
        Type<?> type = parameterValue.getType();
        if (type instanceof JsonSerializable) {
            return ((JsonSerializable) type).serializeJson(parameterValue.getValue());
        }
        return null;
    }
}
