package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/**
 * Date and time field.
 */
public class DateTimeField extends FormField {
}
