/*
 * Extracts action declarations from name/value extended-attribute pairs. Each pair named ACTIONS
 * holds a JSON array of actions, parsed through the registered ActionDeserializer, and the results
 * from all such pairs are joined in attribute order.
 */
package com.valdador.pwfl.workflow.form.action.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ActionReader {

    private static final String EXTENDED_ATTRIBUTE_NAME = "ACTIONS";
    private static final TypeReference<List<ActionDeclaration>> REF = new TypeReference<List<ActionDeclaration>>() {
    };
    /**
     * Built once, with the custom deserializer registered, so reading REF sends each list element
     * through ActionParser.
     */
    private final ObjectMapper objectMapper;

    public ActionReader() {
        objectMapper = new ObjectMapper();
        SimpleModule module = new SimpleModule();
        module.addDeserializer(ActionDeclaration.class, new ActionDeserializer());
        objectMapper.registerModule(module);
    }

    public List<ActionDeclaration> readFromExtendedAttributes(String[][] extendedAttrs) throws InvalidComponentException {
        // Example: the pairs ACTIONS with a two-element array and ACTIONS with a one-element array
        // give three declarations, and pairs with other names are skipped. A matching pair must
        // have a second element.
        return Stream.of(extendedAttrs)
                .filter(attr -> EXTENDED_ATTRIBUTE_NAME.equals(attr[0]))
                .flatMap(attr -> parseAction(attr[1]).stream())
                .collect(Collectors.toList());
    }

    private List<ActionDeclaration> parseAction(String actionsJson) {
        // A null, empty or whitespace-only value contributes no actions instead of failing to
        // parse.
        if (!StringUtils.hasText(actionsJson))
            return Collections.emptyList();
        try {
            return objectMapper.readValue(actionsJson, REF);
        } catch (IOException e) {
            // The exception carries the offending JSON, and the first malformed attribute aborts
            // the whole read.
            throw new InvalidComponentException("Invalid form action declaration: " + actionsJson, e);
        }
    }
}
