/*
 * Stores OBJECT input, a collection of ids, as a JSON array text in the entity's JSON column and
 * parses it back into a list of longs. On write, normalizeIds turns empty input into an empty list
 * and converts each element through toLong, which uses isIntegralNumber to reject fractional
 * numbers. On read, a blank column yields an empty list. Malformed JSON, a non-array root or a
 * non-integral element each raise the same localized error.
 */
package com.valdador.pwfl.applications.appfield.typehandler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler for {@link FieldType#OBJECT}.
 *
 * <p>The payload is a collection of integral numbers or numeric strings.
 * The identifiers are stored as a JSON array on {@link ApplicationFieldValue#setValueJson(String)}
 * and read back as a {@link List List&lt;Long&gt;} of identifiers.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ObjectFieldTypeHandler implements ApplicationFieldTypeHandler {

    /**
     * Built here rather than injected, so it carries default Jackson settings, which suffice for
     * writing a List<Long> and reading back a tree.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final MessageHelperBean messageHelper;

    @Override
    public Set<FieldType> supportedTypes() {
        return EnumSet.of(FieldType.OBJECT);
    }

    @Override
    public void write(ApplicationFieldValue fieldValue, Object rawValue) {
        String fieldLabel = fieldValue.getFieldDefinition().getLabel();
        // Normalization runs before any mutation, so invalid input leaves the previous JSON in
        // place. Empty input stores "[]" rather than null.
        List<Long> ids = normalizeIds(rawValue, fieldLabel);
        try {
            fieldValue.setValueJson(objectMapper.writeValueAsString(ids));
        } catch (JsonProcessingException e) {
            // Numeric list serialization cannot fail for valid Longs.
            throw new IllegalStateException("Cannot serialize OBJECT field value", e);
        }
    }

    @Override
    public Object read(ApplicationFieldValue fieldValue) {
        String json = fieldValue.getValueJson();
        if (StringUtils.isBlank(json)) {
            return List.of();
        }
        String fieldLabel = fieldValue.getFieldDefinition().getLabel();
        try {
            JsonNode root = objectMapper.readTree(json);
            if (root == null || !root.isArray()) {
                throw invalidValue(fieldLabel);
            }
            List<Long> ids = new ArrayList<>(root.size());
            for (JsonNode element : root) {
                // Only integral JSON numbers pass, so an array holding 5.0 or "5" is rejected on
                // read even though write would accept either of them.
                if (element == null || !element.isIntegralNumber()) {
                    throw invalidValue(fieldLabel);
                }
                ids.add(element.longValue());
            }
            return ids;
        } catch (JsonProcessingException e) {
            throw new ValidationException(messageHelper.getMessage("Invalid_object_field_value",
                    new Object[]{fieldLabel}), e);
        }
    }

    private List<Long> normalizeIds(Object rawValue, String fieldLabel) {
        if (rawValue == null || (rawValue instanceof CharSequence && StringUtils.isBlank(rawValue.toString()))) {
            return List.of();
        }

        // Only collections are accepted, so an array, a single number or a string such as "5" is
        // rejected. Order and duplicates are kept: [3, "7", 3.0] becomes [3, 7, 3].
        if (rawValue instanceof Collection<?> collection) {
            List<Long> ids = new ArrayList<>(collection.size());
            for (Object element : collection) {
                ids.add(toLong(element, fieldLabel));
            }
            return ids;
        }

        throw invalidValue(fieldLabel);
    }

    /**
     * Null elements and blank strings fall through to the invalid-value error. Numeric strings are
     * trimmed and may carry a sign, so " -12 " becomes -12.
     */
    private Long toLong(Object element, String fieldLabel) {
        if (element instanceof Number number) {
            if (!isIntegralNumber(number)) {
                throw invalidValue(fieldLabel);
            }
            return number.longValue();
        }

        if (element instanceof CharSequence && StringUtils.isNotBlank(element.toString())) {
            try {
                return Long.valueOf(element.toString().trim());
            } catch (NumberFormatException e) {
                throw new ValidationException(messageHelper.getMessage("Invalid_object_field_value",
                        new Object[]{fieldLabel}), e);
            }
        }

        throw invalidValue(fieldLabel);
    }

    private static boolean isIntegralNumber(Number number) {
        // NaN and infinities fail isFinite, and 2.5 fails because rint(2.5) is 2.0.
        if (number instanceof Float || number instanceof Double) {
            double value = number.doubleValue();
            return Double.isFinite(value) && value == Math.rint(value);
        }
        if (number instanceof BigDecimal bigDecimal) {
            // Stripping trailing zeros turns 4.00 into scale 0, which is accepted, while 4.50
            // becomes 4.5 with scale 1 and is rejected.
            return bigDecimal.stripTrailingZeros().scale() <= 0;
        }
        return true;
    }

    private ValidationException invalidValue(String fieldLabel) {
        return new ValidationException(messageHelper.getMessage("Invalid_object_field_value", new Object[]{fieldLabel}));
    }
}
