/*
 * Turns a JSON array of id/value objects into an ordered map of variable id to value text. Each
 * value goes through normalizeVariableValue, which flattens array-shaped text into one
 * semicolon-joined string. All JSON reading goes through readList, so malformed input surfaces as
 * an IllegalArgumentException with a localized message.
 */
package com.valdador.pwfl.workflow.process.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class InputVariablesJsonParser {

    private static final TypeReference<List<InputVariableEntry>> ENTRIES_TYPE = new TypeReference<>() {};
    private static final TypeReference<List<String>> ARRAY_ITEMS_TYPE = new TypeReference<>() {};
    private static final String COLUMN_VALUES_SPLIT = ";";

    private final ObjectMapper objectMapper = new ObjectMapper();

    public Map<String, String> parseToMap(String rawJson) {
        if (StringUtils.isBlank(rawJson)) {
            return Collections.emptyMap();
        }
        // Null entries and blank ids are dropped and ids are trimmed; on a repeated id the later
        // value wins but the key keeps its first position, so [{"id":" a
        // ","value":"1"},{"id":"a","value":"2"}] gives {a=2}.
        return parseEntries(rawJson).stream()
                .filter(Objects::nonNull)
                .filter(entry -> StringUtils.isNotBlank(entry.getId()))
                .collect(Collectors.toMap(
                        entry -> entry.getId().trim(),
                        entry -> normalizeVariableValue(StringUtils.defaultString(entry.getValue())),
                        (first, last) -> last,
                        LinkedHashMap::new));
    }

    /**
     * Null becomes empty text and non-array text passes unchanged; array text is read as strings,
     * so ["a;b","c"] becomes "ab;c".
     */
    public String normalizeVariableValue(String value) {
        if (StringUtils.isBlank(value) || !isJsonArray(value)) {
            return StringUtils.defaultString(value);
        }
        return parseArrayItems(value.trim())
                .stream()
                .map(this::stringifyArrayItem)
                .collect(Collectors.joining(COLUMN_VALUES_SPLIT));
    }

    private List<InputVariableEntry> parseEntries(String rawJson) {
        return readList(rawJson, ENTRIES_TYPE, "gadget.tile.inputVariables.invalidJson");
    }

    private List<String> parseArrayItems(String jsonArray) {
        return readList(jsonArray, ARRAY_ITEMS_TYPE, "gadget.tile.inputVariables.invalidArrayJson", jsonArray);
    }

    /**
     * Any parse or type failure becomes an IllegalArgumentException keyed by errorKey; a JSON null
     * literal yields an empty list.
     */
    private <T> List<T> readList(String json, TypeReference<List<T>> type, String errorKey, Object... errorArgs) {
        try {
            List<T> items = objectMapper.readValue(json, type);
            return items == null ? Collections.emptyList() : items;
        } catch (Exception e) {
            throw new IllegalArgumentException(MessageHelper.getMessage(errorKey, errorArgs), e);
        }
    }

    private boolean isJsonArray(String value) {
        String trimmed = value.trim();
        return trimmed.startsWith("[") && trimmed.endsWith("]");
    }

    /**
     * Semicolons are stripped so an item cannot split the joined value; null items become empty
     * text.
     */
    private String stringifyArrayItem(Object item) {
        if (item instanceof Map || item instanceof List) {
            throw new IllegalArgumentException(
                    MessageHelper.getMessage("gadget.tile.inputVariables.invalidArrayJson", String.valueOf(item)));
        }
        return Objects.toString(item, "").replace(COLUMN_VALUES_SPLIT, "");
    }
}
