package com.valdador.pwfl.applications.appfield.typehandler;

import com.valdador.pwfl.applications.appfield.enums.FieldType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Lookup table of {@link ApplicationFieldTypeHandler} keyed by
 * {@link FieldType}. Built once at startup from all handler beans.
 *
 * <p>Throws {@link IllegalStateException} when:
 * <ul>
 *   <li>two handlers declare support for the same {@link FieldType}, or</li>
 *   <li>a {@link FieldType} is required and no handler is registered for it.</li>
 * </ul>
 */
@Component
public class ApplicationFieldTypeHandlerRegistry {

    /**
     * EnumMap keeps lookups keyed by enum ordinal; a null FieldType key is rejected by put and
     * get, so find(null) throws rather than returning empty.
     */
    private final Map<FieldType, ApplicationFieldTypeHandler> handlersByType;

    public ApplicationFieldTypeHandlerRegistry(List<ApplicationFieldTypeHandler> handlers) {
        this.handlersByType = new EnumMap<>(FieldType.class);
        for (ApplicationFieldTypeHandler handler : handlers) {
            for (FieldType type : handler.supportedTypes()) {
                // put returns the handler already mapped to this type, so a second handler
                // claiming the same FieldType fails startup instead of silently replacing the
                // first.
                ApplicationFieldTypeHandler previous = handlersByType.put(type, handler);
                if (previous != null) {
                    throw new IllegalStateException("Duplicate ApplicationFieldTypeHandler for " + type
                            + ": " + previous.getClass().getName() + " and " + handler.getClass().getName());
                }
            }
        }
    }

    public Optional<ApplicationFieldTypeHandler> find(FieldType fieldType) {
        return Optional.ofNullable(handlersByType.get(fieldType));
    }

    /**
     * Use where a handler must exist; find is the variant for callers that can tolerate a missing
     * type.
     */
    public ApplicationFieldTypeHandler require(FieldType fieldType) {
        return find(fieldType).orElseThrow(() ->
                new IllegalStateException("No ApplicationFieldTypeHandler registered for " + fieldType));
    }

    public int size() {
        return handlersByType.size();
    }
}
