package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/**
 * Yes/no field of a boolean variable.
 */
public class Logical extends FormField {
}
