/*
 * Converts DATETIME input between minute-precision text and the entity's LocalDateTime column. The
 * one shared formatter governs both parsing on write and formatting on read, so values round-trip
 * unchanged. Empty input clears the column, and unparsable text becomes a localized
 * ValidationException naming the field.
 */
package com.valdador.pwfl.applications.appfield.typehandler;

import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler for {@link FieldType#DATETIME}.
 *
 * <p>Accepts the {@code uuuu-MM-dd HH:mm} format (strictly resolved).
 * Persists as a {@link java.time.LocalDateTime}.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DateTimeFieldTypeHandler implements ApplicationFieldTypeHandler {

    /**
     * The pattern uses uuuu rather than yyyy because STRICT resolution of yyyy needs an era field
     * and would reject every input. STRICT also rejects impossible dates such as February 30
     * instead of adjusting them, and text with seconds fails because the pattern ends at minutes.
     * Locale.ROOT keeps parsing independent of the server's default locale.
     */
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);

    private final MessageHelperBean messageHelper;

    @Override
    public Set<FieldType> supportedTypes() {
        return EnumSet.of(FieldType.DATETIME);
    }

    @Override
    public void write(ApplicationFieldValue fieldValue, Object rawValue) {
        if (rawValue == null || (rawValue instanceof CharSequence && StringUtils.isBlank(rawValue.toString()))) {
            fieldValue.setValueDatetime(null);
            return;
        }
        String fieldLabel = fieldValue.getFieldDefinition().getLabel();
        try {
            fieldValue.setValueDatetime(LocalDateTime.parse(rawValue.toString().trim(), FORMATTER));
        } catch (DateTimeParseException ex) {
            throw new ValidationException(messageHelper.getMessage("Invalid_datetime", new Object[]{fieldLabel}),
                    ex);
        }
    }

    @Override
    public Object read(ApplicationFieldValue fieldValue) {
        LocalDateTime value = fieldValue.getValueDatetime();
        // Formatting with the same pattern omits seconds, so any seconds on a value stored by
        // other means do not appear in the output.
        return value == null ? null : value.format(FORMATTER);
    }
}
