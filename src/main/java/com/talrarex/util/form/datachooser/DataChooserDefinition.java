package com.talrarex.util.form.datachooser;

/**
 * Definicja datachoosera zmiennej na formularzu zadania.
 */
public class DataChooserDefinition {
}
