package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/**
 * Multi line text field.
 */
public class TextArea extends FormField {
}
