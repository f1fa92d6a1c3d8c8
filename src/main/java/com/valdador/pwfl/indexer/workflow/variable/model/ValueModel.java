/*
 * Converts a raw workflow variable value, or a JSON object, into an immutable model with at most
 * one filled slot: text, integer, decimal, date or boolean. fromValue picks the slot from the
 * VariableType, cutting long text and normalising decimal separators. It returns an all-null model
 * for null input, and for number and date types that cannot be converted. fromJsonObject reads the
 * slot back by the JSON property names declared on the fields, checking them in a fixed order.
 * Lombok with-methods fill the slot, each returning a new instance.
 */
package com.valdador.pwfl.indexer.workflow.variable.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.pwfl.database.length.ColumnLengthUtils;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import jakarta.json.JsonObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.With;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Slf4j
@Value
@With
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PROTECTED, force = true)
public class ValueModel {

    /**
     * These property names are the keys fromJsonObject looks for, so renaming one must be mirrored
     * there.
     */
    @JsonProperty("text")
    String textValue;
    @JsonProperty("integer")
    Integer integerValue;
    @JsonProperty("bigDecimal")
    BigDecimal bigDecimalValue;
    @JsonProperty("date")
    Date dateValue;
    @JsonProperty("boolean")
    Boolean booleanValue;

    /**
     * The three ids only feed the trace logs, so passing nulls changes nothing but the log text.
     */
    public static ValueModel fromValue(Object value, VariableType type) throws IllegalArgumentException {
        return fromValue(value, type, null, null, null);
    }

    public static ValueModel fromValue(Object value, VariableType type, String processId, String activityId, String variableId) throws IllegalArgumentException {
        // This check runs before the null-value check, so a null type throws even when the value
        // is null.
        if (Objects.isNull(type)) {
             throw new IllegalArgumentException("Variable type is null");
        }
        ValueModel valueModel = new ValueModel();
        if (value == null) {
            return valueModel;
        }
        switch (type) {
            case STRING:
            case TEXTAREA:
            case CHECKBOX:
            case RADIOBUTTON:
            case LISTBOX:
            case LISTBOX_EDIT:
            case LISTBOX_NO_FILTER:
            case LISTBOX_NO_FILTER_EDIT:
            case LISTBOX_EDIT_NO_FILTER:
            case LISTBOX_NO_LAZY:
            case LISTBOX_NO_FILTER_NO_LAZY:
            case LISTBOX_NO_LAZY_NO_FILTER:
            case USERLIST:
            case DATA_CHOOSER:
            case TEXTAREA_DATA_CHOOSER:
            case UNKNOWN:
                // UNKNOWN is treated as text too. A value that is not a String throws
                // ClassCastException, which is not caught. Text longer than the limit keeps only
                // its first limit characters.
                String textValue = (String) value;
                if (textValue.length() > ColumnLengthUtils.ELASTIC_MAX_VARIABLE_VALUE_LENGTH) textValue = textValue.substring(0, ColumnLengthUtils.ELASTIC_MAX_VARIABLE_VALUE_LENGTH);
                return valueModel.withTextValue(textValue);
            case INTEGER:
                try {
                    // Going through toString accepts both Integer and numeric String input. Text
                    // such as "12.0", or a number outside int range, is logged and gives an empty
                    // model.
                    return valueModel.withIntegerValue(Integer.parseInt(value.toString()));
                } catch (NumberFormatException e) {
                    log.trace("Unsupported integer number: {}, process id: {}, activity id: {}, variable id: {}", value, processId, activityId, variableId);
                }
                return valueModel;
            case DATE:
                // Blank text returns the empty model without logging.
                if (StringUtils.isBlank(value.toString())) {
                    return valueModel;
                }
                DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
                try {
                    // LocalDate.toDate gives midnight in the JVM default time zone.
                    // Slash-separated or otherwise malformed text makes Joda throw
                    // IllegalArgumentException, which leaves the model empty.
                    return valueModel.withDateValue(LocalDate.parse(value.toString(), dateFormatter).toDate());
                } catch (IllegalArgumentException e) {
                    log.trace("Unsupported date format: {}, process id: {}, activity id: {}, variable id: {}", value, processId, activityId, variableId);
                }
                return valueModel;
            case DATETIME:
                // Only a blank String is skipped here. A Date is stored as given, and any other
                // type fails the cast below and leaves the model empty.
                if (value instanceof String && StringUtils.isBlank((String) value)) {
                    return valueModel;
                }
                try {
                    return valueModel.withDateValue((Date) value);
                } catch (ClassCastException e) {
                    log.trace("Unsupported date time format: {}, process id: {}, activity id: {}, variable id: {}", value, processId, activityId, variableId);
                }
                return valueModel;
            case FLOAT:
            case AMOUNT:
                // Commas become dots and spaces are removed, so "1 234,5" becomes "1234.5". Text
                // that already uses dots and commas, such as "1,234.5", becomes "1.234.5" and
                // fails to parse.
                String stringValue = value.toString().replace(",", ".").replace(" ", "");
                try {
                    return valueModel.withBigDecimalValue(new BigDecimal(stringValue));
                } catch (NumberFormatException e) {
                    log.trace("Unsupported float/amount number: {}, process id: {}, activity id: {}, variable id: {}", stringValue, processId, activityId, variableId);
                }
                return valueModel;
            case BOOLEAN:
                // "1" and "0" are mapped explicitly. Any other text goes to Boolean.valueOf, where
                // only a case-insensitive "true" is true, so this branch always fills the boolean
                // slot.
                if (value.toString().equals("1")) {
                    return valueModel.withBooleanValue(Boolean.TRUE);
                } else if (value.toString().equals("0")) {
                    return valueModel.withBooleanValue(Boolean.FALSE);
                }
                return valueModel.withBooleanValue(Boolean.valueOf(value.toString()));
            default:
                // Reached only for VariableType constants not listed above.
                throw new IllegalArgumentException("Unsupported variable type " + type);
        }
    }

    /**
     * An empty object gives the empty model. The keys are checked in the order text, integer,
     * bigDecimal, date, boolean, and the first key found wins.
     */
    public static ValueModel fromJsonObject(JsonObject jsonObject) {
        ValueModel valueModel = new ValueModel();
        if (jsonObject.isEmpty()) {
            return valueModel;
        }
        if (jsonObject.containsKey("text")) {
            String textValue = jsonObject.get("text").toString();
            // strip the surrounding quotes of the JSON string
            textValue = textValue.substring(1, textValue.length() - 1);
            // The cut to the length limit applies after the quotes are stripped.
            return valueModel.withTextValue(textValue.length() > ColumnLengthUtils.ELASTIC_MAX_VARIABLE_VALUE_LENGTH ? textValue.substring(0, ColumnLengthUtils.ELASTIC_MAX_VARIABLE_VALUE_LENGTH) : textValue);
        }
        if (jsonObject.containsKey("integer")) {
            // Parse failures are not caught here, so a JSON number like 3.0 throws
            // NumberFormatException to the caller.
            return valueModel.withIntegerValue(Integer.parseInt(jsonObject.get("integer").toString()));
        }
        if (jsonObject.containsKey("bigDecimal")) {
            // Uses the same comma and space normalisation as fromValue.
            String bigDecimalValue = jsonObject.get("bigDecimal").toString().replace(",", ".").replace(" ", "");
            return valueModel.withBigDecimalValue(new BigDecimal(bigDecimalValue));
        }
        if (jsonObject.containsKey("date")) {
            // The date must be a number of epoch milliseconds, which is how Jackson writes a Date
            // by default.
            return valueModel.withDateValue(new Date(Long.parseLong(jsonObject.get("date").toString())));
        }
        if (jsonObject.containsKey("boolean")) {
            // Only the literal true gives TRUE; anything else gives FALSE.
            return valueModel.withBooleanValue(Boolean.valueOf(jsonObject.get("boolean").toString()));
        }
        throw new IllegalArgumentException("Unsupported variable type " + jsonObject);
    }
}
