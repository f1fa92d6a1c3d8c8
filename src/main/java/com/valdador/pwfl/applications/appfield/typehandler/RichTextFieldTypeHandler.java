/*
 * Keeps RICHTEXT values in the text column and passes the content through
 * ApplicationRichTextHtmlSanitizer both when writing and again when reading.
 */
package com.valdador.pwfl.applications.appfield.typehandler;

import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appfield.util.ApplicationRichTextHtmlSanitizer;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;

import java.util.EnumSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Handler for {@link FieldType#RICHTEXT}.
 *
 * <p>Stores sanitized HTML output in the generic text column.
 */
@Component
public class RichTextFieldTypeHandler implements ApplicationFieldTypeHandler {

    @Override
    public Set<FieldType> supportedTypes() {
        return EnumSet.of(FieldType.RICHTEXT);
    }

    @Override
    public void write(ApplicationFieldValue fieldValue, Object rawValue) {
        // Only null clears the column here. Blank text is still sanitized and stored, unlike the
        // blank handling in the other handlers.
        if (rawValue == null) {
            fieldValue.setValueText(null);
            return;
        }

        fieldValue.setValueText(ApplicationRichTextHtmlSanitizer.sanitize(rawValue.toString()));
    }

    @Override
    public Object read(ApplicationFieldValue fieldValue) {
        // The stored text, which may be null, is sanitized again on every read, so values placed
        // in the column without going through write still pass through the sanitizer.
        return ApplicationRichTextHtmlSanitizer.sanitize(fieldValue.getValueText());
    }
}
