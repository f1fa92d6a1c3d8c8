package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/**
 * Single line text field.
 */
public class TextField extends FormField {
}
