package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/**
 * Whole number field.
 */
public class IntegerField extends FormField {
}
