package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/**
 * Date field (day only).
 */
public class DateField extends FormField {
}
