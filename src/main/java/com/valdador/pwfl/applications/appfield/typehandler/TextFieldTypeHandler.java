package com.valdador.pwfl.applications.appfield.typehandler;

import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;

import java.util.EnumSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Handler for {@link FieldType#TEXT} and {@link FieldType#TEXTAREA}.
 *
 * <p>Stores the value as plain text in the generic text column.
 */
@Component
public class TextFieldTypeHandler implements ApplicationFieldTypeHandler {

    @Override
    public Set<FieldType> supportedTypes() {
        return EnumSet.of(FieldType.TEXT, FieldType.TEXTAREA);
    }

    @Override
    public void write(ApplicationFieldValue fieldValue, Object rawValue) {
        fieldValue.setValueText(rawValue != null ? rawValue.toString() : null);
    }

    @Override
    public Object read(ApplicationFieldValue fieldValue) {
        return fieldValue.getValueText();
    }
}
