/*
 * Stores DATE input as a LocalDate in the entity's date column and reads it back as ISO text, so
 * the value written and the value read share one textual form. Empty input clears the column
 * instead of failing.
 */
package com.valdador.pwfl.applications.appfield.typehandler;

import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.EnumSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler for {@link FieldType#DATE}.
 *
 * <p>Accepts ISO-8601 dates (e.g. {@code 2024-05-08}). Persists as a
 * {@link java.time.LocalDate}.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DateFieldTypeHandler implements ApplicationFieldTypeHandler {

    private final MessageHelperBean messageHelper;

    @Override
    public Set<FieldType> supportedTypes() {
        return EnumSet.of(FieldType.DATE);
    }

    @Override
    public void write(ApplicationFieldValue fieldValue, Object rawValue) {
        if (rawValue == null || (rawValue instanceof CharSequence && StringUtils.isBlank(rawValue.toString()))) {
            fieldValue.setValueDate(null);
            return;
        }
        // The label is fetched before parsing so the error can name the field, and it is read even
        // when parsing succeeds.
        String fieldLabel = fieldValue.getFieldDefinition().getLabel();
        try {
            // LocalDate.parse with no formatter expects the ISO local date form, so surrounding
            // spaces are trimmed away. Text in another layout, such as day-first with slashes,
            // throws and becomes a ValidationException that keeps the parse failure as its cause.
            fieldValue.setValueDate(LocalDate.parse(rawValue.toString().trim()));
        } catch (DateTimeParseException ex) {
            throw new ValidationException(messageHelper.getMessage("Invalid_date", new Object[]{fieldLabel}), ex);
        }
    }

    @Override
    public Object read(ApplicationFieldValue fieldValue) {
        LocalDate value = fieldValue.getValueDate();
        // LocalDate.toString yields the same ISO form that write accepts, so a read value can be
        // written back unchanged.
        return value == null ? null : value.toString();
    }
}
