package com.valdador.pwfl.workflow.form.field;

/**
 * One of the listed values, as radio buttons.
 */
public class RadioButton extends ValuesField {
}
