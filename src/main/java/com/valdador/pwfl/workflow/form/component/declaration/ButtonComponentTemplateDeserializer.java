/*
 * Builds a ButtonComponentTemplateDeclaration from JSON: id, name and action are read as text and
 * the optional components array is parsed into button declarations. The array is parsed by a
 * separate static ObjectMapper with ButtonComponentDeserializer registered. Each element therefore
 * goes through the same custom button deserialization as the reader's top-level lists.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.List;

public class ButtonComponentTemplateDeserializer extends JsonDeserializer<ButtonComponentTemplateDeclaration> {

    private final static ObjectMapper objectMapper = new ObjectMapper();
    private final static TypeReference<List<ButtonComponentDeclaration>> REF =
            new TypeReference<List<ButtonComponentDeclaration>>() {
            };

    static {
        SimpleModule module = new SimpleModule();
        module.addDeserializer(ButtonComponentDeclaration.class, new ButtonComponentDeserializer());
        objectMapper.registerModule(module);
    }

    @Override
    public ButtonComponentTemplateDeclaration deserialize(JsonParser parser,
                                                          DeserializationContext context) throws IOException {
        JsonNode node = parser.getCodec().readTree(parser);
        String id = asString(node, "id");
        String name = asString(node, "name");
        String action = asString(node, "action");

        ButtonComponentTemplateDeclaration declaration = new ButtonComponentTemplateDeclaration(id, name, action);
        JsonNode components = node.get("components");
        // A missing or JSON null components field leaves the components as the constructor set
        // them.
        if (components != null && !components.isNull()) {
            // The subtree is written back to a JSON string and parsed again with the static
            // mapper, not the parser's own codec.
            List<ButtonComponentDeclaration> parsedComponents =
                    objectMapper.readValue(components.toString(), REF);
            declaration.setComponents(parsedComponents);
        }

        return declaration;
    }

    protected String asString(JsonNode node, final String property) {
        JsonNode childNode = node.get(property);

        if ((childNode == null) || childNode.isNull()) {
            return null;
        }
        // textValue gives null for non-text nodes, so a numeric id yields null, just like a
        // missing field.
        return childNode.textValue();
    }
}
