/*
 * Builds a DataChooserDeclaration from a JSON tree node. The id is required. Parameters, named
 * mappings and an auto-mapping block are each read from their own child node. Mappings are
 * converted field by field by hand, while the auto-mapping block is bound to AutoMappingConfig
 * through the codec of the parser given to the constructor.
 */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataChooserParser extends ComponentParser<DataChooserDeclaration> {

    /**
     * Only its codec is used, which readAutoMappingConfig borrows for data binding.
     */
    private final JsonParser jp;

    public DataChooserParser(JsonParser jp) {
        this.jp = jp;
    }

    @Override
    public DataChooserDeclaration deserialize(JsonNode node) throws IOException {
        // With a blank or missing id no declaration is built, and the caller receives null
        // instead.
        String id = asString(node, "id");
        if (StringUtils.isBlank(id)) {
            return null;
        }
        DataChooserDeclaration dataChooser = new DataChooserDeclaration(id);
        dataChooser.setParameters(readParameters(node.get("parameters")));
        dataChooser.setMappings(readMappings(node.get("mappings")));
        dataChooser.setAutoMapping(readAutoMappingConfig(node.get("autoMapping")));

        return dataChooser;
    }

    private Map<String, MappingDeclaration> readMappings(JsonNode mappingsNode) {
        // A LinkedHashMap keeps the mappings in the order their keys appear in the JSON object; an
        // absent or JSON-null node yields this empty map, not null.
        Map<String, MappingDeclaration> mappings = Maps.newLinkedHashMap();
        if (mappingsNode == null || mappingsNode.isNull()) {
            return mappings;
        }
        Iterator<Map.Entry<String, JsonNode>> iterator = mappingsNode.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> mapping = iterator.next();
            String id = mapping.getKey();
            JsonNode value = mapping.getValue();
            // Each object key becomes the mapping id, e.g. {"m1": {"name": "Client", "variable":
            // "clientId"}} gives a MappingDeclaration with id m1.
            mappings.put(id, buildMapping(id, value));
        }
        return mappings;
    }

    private MappingDeclaration buildMapping(String mappingId, JsonNode node) {
        String name = asString(node, "name");
        String variable = asString(node, "variable");
        boolean hidden = asBoolean(node, "hidden");
        boolean verify = asBoolean(node, "verify");
        return new MappingDeclaration(mappingId, name, variable, hidden, verify);
    }

    private AutoMappingConfig readAutoMappingConfig(JsonNode autoMappingNode) throws IOException {
        if (autoMappingNode == null || autoMappingNode.isNull()) {
            return new AutoMappingConfig();
        }
        // A parser created by traverse has no codec of its own, so readValueAs would fail unless
        // the outer parser's codec is copied onto it first.
        JsonParser innerParser = autoMappingNode.traverse();
        innerParser.setCodec(jp.getCodec());
        return innerParser.readValueAs(AutoMappingConfig.class);
    }

}
