/*
 * Writes a PlusProxyLlmPrompt as one JSON object with the fields systemMessage, userMessage,
 * responseFormat, jsonSchema and attachments, always in that order. All five keys are always
 * present, using JSON null where there is no value.
 */
package com.valdador.pwfl.prompting.plusproxy;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

class PlusProxyLlmPromptSerializer extends JsonSerializer<PlusProxyLlmPrompt> {

    /**
     * Filled with MIME type then base64 value, separated by a comma after "base64",
     * so the output is e.g. "data:image/png;base64,AAAA".
     */
    private static final String BASE64_PATTERN = "data:%s;base64,%s";

    @Override
    public void serialize(PlusProxyLlmPrompt plusProxyLlmPrompt, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("systemMessage", plusProxyLlmPrompt.systemMessage());
        jsonGenerator.writeStringField("userMessage", plusProxyLlmPrompt.userMessage());
        // Sends the lower-cased constant name; for example, JSON_OBJECT becomes "json_object".
        jsonGenerator.writeStringField("responseFormat", plusProxyLlmPrompt.responseFormat().name().toLowerCase());
        addJsonSchema(plusProxyLlmPrompt.responseSchema(), jsonGenerator);
        addAttachments(plusProxyLlmPrompt.attachments(), jsonGenerator);
        jsonGenerator.writeEndObject();
    }

    private void addJsonSchema(JsonSchema responseSchema, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeNullField("jsonSchema");
    }

    private void addAttachments(List<PlusProxyLlmPromptAttachment> attachments, JsonGenerator jsonGenerator) throws IOException {
        // Both a null list and an empty list produce "attachments": null rather than an empty
        // array.
        if (CollectionUtils.isEmpty(attachments)) {
            jsonGenerator.writeNullField("attachments");
            return;
        }

        jsonGenerator.writeArrayFieldStart("attachments");
        // Each attachment becomes one plain string in the array, in list order, not a nested
        // object.
        for (PlusProxyLlmPromptAttachment attachment : attachments) {
            jsonGenerator.writeString(BASE64_PATTERN.formatted(attachment.type().toString(), attachment.base64Value()));
        }
        jsonGenerator.writeEndArray();
    }
}
