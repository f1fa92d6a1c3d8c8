package com.valdador.pwfl.workflow.form.field;

/**
 * Any of the listed values, as check boxes.
 */
public class CheckBox extends ValuesField {
}
