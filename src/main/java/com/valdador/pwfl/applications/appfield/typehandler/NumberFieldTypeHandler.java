/*
 * Stores and reads NUMBER application field values as BigDecimal. A null or blank value clears the
 * stored number. Numbers are converted through their decimal text, and other inputs are parsed
 * from trimmed text. Unparseable text becomes a localized ValidationException that names the
 * field.
 */
package com.valdador.pwfl.applications.appfield.typehandler;

import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = {@ConstructorProperties("messageHelper"), @Autowired})
public class NumberFieldTypeHandler implements ApplicationFieldTypeHandler {

    private final MessageHelperBean messageHelper;

    @Override
    public Set<FieldType> supportedTypes() {
        return EnumSet.of(FieldType.NUMBER);
    }

    @Override
    public void write(ApplicationFieldValue fieldValue, Object rawValue) {
        // A blank string such as "  " clears the value in the same way as null. Non-text values
        // are never checked for blankness.
        if (rawValue == null || rawValue instanceof CharSequence && StringUtils.isBlank(rawValue.toString())) {
            fieldValue.setValueNumber(null);
            return;
        }

        if (rawValue instanceof Number) {
            // Going through toString means a Double 0.1 becomes BigDecimal 0.1 rather than the
            // long binary expansion that new BigDecimal(double) would produce.
            fieldValue.setValueNumber(new BigDecimal(rawValue.toString()));
        } else {
            // Trimming lets " 12.50 " parse as 12.50. Text like "12,5" fails to parse and is
            // turned into the "Invalid_number" message, filled with the field definition's label.
            final String value = rawValue.toString().trim();
            final String fieldName = fieldValue.getFieldDefinition().getLabel();
            try {
                fieldValue.setValueNumber(new BigDecimal(value));
            } catch (NumberFormatException e) {
                throw new ValidationException(messageHelper.getMessage("Invalid_number", new Object[]{fieldName}), e);
            }
        }
    }

    @Override
    public Object read(ApplicationFieldValue fieldValue) {
        final BigDecimal value = fieldValue.getValueNumber();
        return value == null ? null : value;
    }

}
