/*
 * Turns the JSON held in an activity's EVENTS extended attribute into a list of EventHandlers, one
 * entry for the form or for each element that has events. readFromExtendedAttributes picks out the
 * attribute text and parseJson reads it into a Jackson tree. The nested Parser then walks that
 * tree: top-level keys name EventingElement constants, handler lists are keyed by event name, and
 * a handler may nest further events under "on". Text that cannot be read surfaces as
 * InvalidComponentException.
 */
package com.valdador.pwfl.workflow.form.eventaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.util.Maps;
import com.valdador.pwfl.util.Streams;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;
import com.valdador.pwfl.workflow.form.eventaction.EventHandlers.EventHandler;
import com.valdador.pwfl.workflow.form.eventaction.EventHandlers.EventName;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
public class EventHandlersReader {

    /**
     * Name matched against the first entry of each name/value pair; the second entry of the
     * matching pair holds the events JSON.
     */
    private static final String EXTENDED_ATTRIBUTE_NAME = "EVENTS";

    private final ObjectMapper objectMapper = new ObjectMapper();

    EventHandlersReader() {
        final SimpleModule module = new SimpleModule();
        objectMapper.registerModule(module);
    }

    /**
     * Only the first pair named EVENTS is used. An absent or empty value gives an empty list
     * rather than a parse error. The matching pair must have a second entry, since attr[1] is read
     * for it.
     */
    public List<EventHandlers> readFromExtendedAttributes(String[][] extendedAttrs) {
        Optional<String> declaration = Stream.of(extendedAttrs)
                .filter(attr -> EXTENDED_ATTRIBUTE_NAME.equals(attr[0]))
                .map(attr -> attr[1])
                .findFirst();
        return declaration
                .filter(text -> !text.isEmpty())
                .map(parseJson())
                .orElseGet(Collections::emptyList);
    }

    private Function<String, List<EventHandlers>> parseJson() {
        return text -> {
            try {
                // readTree raises IOException on malformed text, and that exception is rewrapped
                // below with the cause kept.
                return new Parser().deserialize(objectMapper.readTree(text));
            } catch (IOException e) {
                throw new InvalidComponentException("Cannot parse EventHandler", e);
            }
        };
    }

    private static class Parser extends ComponentParser<List<EventHandlers>> {

        @Override
        public List<EventHandlers> deserialize(JsonNode node) {
            // Each top-level key must be an exact EventingElement constant name, or valueOf throws
            // IllegalArgumentException. FORM maps straight to its events and gives one
            // EventHandlers. Every other type holds one object per element id, so
            // {"FORM":{...},"GRID":{"g1":{...},"g2":{...}}} yields three entries.
            return Streams.asStream(node.fields())
                    .map(Maps.entryK(EventingElement::valueOf))
                    .flatMap(elementType -> {
                        if (elementType.getKey() == EventingElement.FORM) {
                            return Stream.of(
                                    new EventHandlers(
                                            EventHandlers.EventCapableElement.element(EventingElement.FORM),
                                            parseEvents(elementType.getValue())
                                    )
                            );
                        } else {
                            return parseElements(elementType.getKey(), elementType.getValue());
                        }
                    })
                    .collect(Collectors.toList());
        }

        /**
         * Each field name is an element id of the given type, and its value is that element's
         * events object.
         */
        private Stream<EventHandlers> parseElements(EventingElement type, JsonNode node) {
            return Streams.asStream(node.fields())
                    .map(Maps.entryFold(
                            (elementId, eventsNode) -> new EventHandlers(
                                    EventHandlers.EventCapableElement.element(type, elementId),
                                    parseEvents(eventsNode)
                            )
                    ));
        }

        /**
         * A missing or JSON-null node, as for a handler with no "on", gives an empty map, which is
         * where nesting stops.
         */
        private Map<EventName, List<EventHandler>> parseEvents(JsonNode node) {
            if (node == null || node.isNull()) {
                return Collections.emptyMap();
            }

            return Streams.asStream(node.fields())
                    .map(Maps.entryFn(EventName::eventName, this::parseHandlers))
                    .collect(Maps.toMap());
        }

        private List<EventHandler> parseHandlers(JsonNode array) {
            // Each array item becomes a handler with its own id, its action and the events nested
            // under "on". Those nested events are read by the same parseEvents, so handlers can
            // chain to any depth.
            return Streams.asStream(array.iterator())
                    .map(node -> new EventHandler(
                                    asString(node, "id"),
                                    parseAction(node.get("action")),
                                    parseEvents(node.get("on"))
                            )
                    )
                    .collect(Collectors.toList());
        }

        /**
         * The action's id, condition, inactive flag and parameters are all read from the same
         * "action" node by helpers inherited from ComponentParser.
         */
        private EventAction parseAction(JsonNode node) {
            return new EventAction(
                    asString(node, "id"),
                    readCondition(node),
                    asBoolean(node, "inactive"),
                    readParameters(node.get("parameters"))
            );
        }
    }
}
