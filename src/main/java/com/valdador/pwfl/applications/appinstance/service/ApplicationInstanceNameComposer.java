/*
 * Joins the form values of the fields marked for inclusion in the instance name into one
 * dash-separated string. compose drops object, group, image, avatar and process-button fields, and
 * any field whose config does not opt in. It sorts the remaining fields by form-creator row, then
 * column, then name, and turns each value into plain text through formatSegment. Blank results are
 * skipped, and if nothing is left a ValidationException carrying ERROR_CODE_INSTANCE_NAME_EMPTY is
 * thrown, with its message key chosen by whether the form embeds nested forms.
 */
package com.valdador.pwfl.applications.appinstance.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.FormCreatorLayout;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appfield.enums.NestedDisplayMode;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;
import org.springframework.stereotype.Component;

/**
 * Builds the name part of an application object instance from values entered in the instance form.
 */
@Component
public final class ApplicationInstanceNameComposer {

    public static final String SEPARATOR = "-";

    public static final String ERROR_CODE_INSTANCE_NAME_EMPTY = "APPLICATION_INSTANCE_NAME_EMPTY";

    /**
     * Delegates with preferNestedFormEmptyMessage set to false, so the nested-form message is used
     * only when the field list itself holds an object field shown as a form.
     */
    public String compose(List<ApplicationFieldDefinitionDto> fieldsForApplication, Map<String, Object> valuesByFieldName,
                          MessageHelperBean messageHelper) {
        return compose(fieldsForApplication, valuesByFieldName, messageHelper, false);
    }

    public String compose(List<ApplicationFieldDefinitionDto> fieldsForApplication, Map<String, Object> valuesByFieldName,
                          MessageHelperBean messageHelper, boolean preferNestedFormEmptyMessage) {
        // The order fixed here is the order of the name segments: "John" at row 1, col 1 and
        // "Smith" at row 1, col 2 give "John-Smith".
        List<ApplicationFieldDefinitionDto> nameFields = fieldsForApplication.stream()
            .filter(field -> field.getFieldType() != FieldType.OBJECT)
            .filter(field -> field.getFieldType() != FieldType.GROUP)
            .filter(field -> field.getFieldType() != FieldType.IMAGE && field.getFieldType() != FieldType.USER_AVATAR)
            .filter(field -> field.getFieldType() != FieldType.PROCESS_BUTTON)
            .filter(field -> ApplicationFieldConfig.isIncludeInInstanceName(field.getConfig()))
            .sorted(byFormCreatorRowThenCol())
            .toList();

        List<String> parts = new ArrayList<>();
        for (ApplicationFieldDefinitionDto field : nameFields) {
            // A null map is treated like a map with no values, so no field yields a segment and
            // the empty-name error follows.
            Object raw = valuesByFieldName != null ? valuesByFieldName.get(field.getName()) : null;
            String part = formatSegment(raw);
            if (StringUtils.isNotBlank(part)) {
                parts.add(part);
            }
        }

        if (parts.isEmpty()) {
            // The check runs on the full field list rather than nameFields, because object fields
            // were filtered out of nameFields above.
            String messageKey = (preferNestedFormEmptyMessage || hasNestedFormObjectField(fieldsForApplication))
                ? "Zadne_pole_budujace_nazwe_nie_ma_wartosci_z_zagniezdzonymi_form"
                : "Zadne_pole_budujace_nazwe_nie_ma_wartosci";
            throw new ValidationException(
                messageHelper.getMessage(messageKey),
                ERROR_CODE_INSTANCE_NAME_EMPTY);
        }

        return String.join(SEPARATOR, parts);
    }

    private static boolean hasNestedFormObjectField(List<ApplicationFieldDefinitionDto> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return false;
        }
        for (ApplicationFieldDefinitionDto field : fields) {
            if (field.getFieldType() == FieldType.OBJECT
                && ApplicationFieldConfig.readNestedDisplayMode(field.getConfig()) == NestedDisplayMode.FORM) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fields with no layout, or with a row or column of zero or less, sort after positioned ones;
     * equal positions fall back to the field name, with null names last.
     */
    private static Comparator<ApplicationFieldDefinitionDto> byFormCreatorRowThenCol() {
        return Comparator
            .comparing(ApplicationInstanceNameComposer::readLayoutRow, Comparator.nullsLast(Integer::compareTo))
            .thenComparing(ApplicationInstanceNameComposer::readLayoutCol, Comparator.nullsLast(Integer::compareTo))
            .thenComparing(ApplicationFieldDefinitionDto::getName, Comparator.nullsLast(String::compareTo));
    }

    private static Integer readLayoutRow(ApplicationFieldDefinitionDto field) {
        return readLayoutCoordinate(field.getConfig(), true);
    }

    private static Integer readLayoutCol(ApplicationFieldDefinitionDto field) {
        return readLayoutCoordinate(field.getConfig(), false);
    }

    private static Integer readLayoutCoordinate(ApplicationFieldConfig config, boolean row) {
        if (config == null || config.getFormCreator() == null) {
            return null;
        }
        FormCreatorLayout layout = config.getFormCreator();
        return toPositiveInt(row ? layout.getRow() : layout.getCol());
    }

    /**
     * Zero and negative coordinates count as unset, which moves such fields to the end of the
     * order.
     */
    private static Integer toPositiveInt(Integer value) {
        if (value == null || value <= 0) {
            return null;
        }
        return value;
    }

    private static String formatSegment(Object raw) {
        if (raw == null) {
            return null;
        }
        // A collection value gives no segment, so a field holding several values never contributes
        // to the name.
        if (raw instanceof Collection<?>) {
            return null;
        }
        // The value is trimmed, its tags are stripped, and its entities are then decoded, so
        // "<b>A&amp;B</b>" becomes "A&B"; a value that cleans to blank is dropped.
        String part = Parser.unescapeEntities(Jsoup.clean(String.valueOf(raw).trim(), Safelist.none()), false);
        return StringUtils.isBlank(part) ? null : part;
    }
}
