/*
 * Maps raw input onto the entity's boolean column for BOOLEAN fields and reads it back as a
 * primitive boolean. The write path checks cases in order: empty input, then an actual Boolean,
 * then the trimmed text of any other object. Only text that matches neither "true" nor "false"
 * reaches the localized error, which needs the label from the field definition.
 */
package com.valdador.pwfl.applications.appfield.typehandler;

import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.util.EnumSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler for {@link FieldType#BOOLEAN}.
 *
 * <p>Accepts {@link Boolean} values and the textual representations
 * {@code "true"} / {@code "false"} (case-insensitive). A {@code null} or blank
 * value is stored as {@code false}. Any other value is rejected with a
 * localized validation error.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class BooleanFieldTypeHandler implements ApplicationFieldTypeHandler {

    private final MessageHelperBean messageHelper;

    @Override
    public Set<FieldType> supportedTypes() {
        return EnumSet.of(FieldType.BOOLEAN);
    }

    @Override
    public void write(ApplicationFieldValue fieldValue, Object rawValue) {
        // Blankness is tested only for CharSequence inputs, so whitespace-only text such as "  "
        // stores false. A non-text object whose toString is blank falls through to the text
        // comparison and is rejected.
        if (rawValue == null || (rawValue instanceof CharSequence && StringUtils.isBlank(rawValue.toString()))) {
            fieldValue.setValueBoolean(false);
            return;
        }
        if (rawValue instanceof Boolean) {
            fieldValue.setValueBoolean((Boolean) rawValue);
            return;
        }
        // Any other object is compared by its toString. For example, a StringBuilder holding "
        // TRUE " trims to "TRUE" and stores true, while the Integer 1 becomes "1" and is rejected.
        String trimmed = rawValue.toString().trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            fieldValue.setValueBoolean(true);
        } else if ("false".equalsIgnoreCase(trimmed)) {
            fieldValue.setValueBoolean(false);
        } else {
            String fieldLabel = fieldValue.getFieldDefinition().getLabel();
            throw new ValidationException(messageHelper.getMessage("Invalid_boolean", new Object[]{fieldLabel}));
        }
    }

    @Override
    public Object read(ApplicationFieldValue fieldValue) {
        Boolean value = fieldValue.getValueBoolean();
        // A null column, such as a row never written, reads as false, so this handler never
        // returns null.
        return value != null && value;
    }
}
