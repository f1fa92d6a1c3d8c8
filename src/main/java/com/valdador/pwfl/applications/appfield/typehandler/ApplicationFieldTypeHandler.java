package com.valdador.pwfl.applications.appfield.typehandler;

import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;

import java.util.Set;

/**
 * Per-{@link FieldType} contract for reading and writing a field's typed value.
 *
 * <p>Each implementation is a Spring component and declares the types it
 * supports through {@link #supportedTypes()}; the
 * {@link ApplicationFieldTypeHandlerRegistry} collects all implementations.
 *
 * <p>{@link #write} accepts {@code Object} because callers may pass a raw value
 * of any shape. Implementations are responsible for parsing it into the column
 * on {@link ApplicationFieldValue} that corresponds to the field's declared
 * {@link FieldType}. {@link #read} returns the column on the entity rendered as
 * a JSON-friendly Java value (string, boolean, list of ids, etc.).
 */
public interface ApplicationFieldTypeHandler {

    /**
     * @return the set of {@link FieldType}s this handler is responsible for.
     */
    Set<FieldType> supportedTypes();

    /**
     * Writes the provided raw value into the appropriate column of the provided
     * {@link ApplicationFieldValue}, parsing it as needed.
     *
     * @param fieldValue value entity to mutate
     * @param rawValue   raw value to store
     */
    void write(ApplicationFieldValue fieldValue, Object rawValue);

    /**
     * Reads the typed value from the provided {@link ApplicationFieldValue} in
     * a JSON-friendly Java representation.
     *
     * @param fieldValue value entity to project
     * @return projected value; may be {@code null} depending on the handler
     */
    Object read(ApplicationFieldValue fieldValue);
}
