package com.valdador.pwfl.workflow.form.field;

import com.valdador.pwfl.workflow.form.FormField;

/**
 * Decimal number field (amounts, floats).
 */
public class DecimalField extends FormField {
}
