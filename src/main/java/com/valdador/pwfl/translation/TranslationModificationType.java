/*
 * Names the three kinds of change a translation can undergo.
 */
package com.valdador.pwfl.translation;

public enum TranslationModificationType {
	ADD,
	UPDATE,
	DELETE
}
