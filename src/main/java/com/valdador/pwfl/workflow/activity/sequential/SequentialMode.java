package com.valdador.pwfl.workflow.activity.sequential;

/**
 * Tryb pracy dla funkcjonalności Sekwencyjne przejście między elementami
 */
public enum SequentialMode {
    /**
     * Modes of the sequential move between elements.
     */
    DEFAULT,
    VIEW,
    EDIT
}
