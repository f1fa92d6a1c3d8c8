package com.valdador.pwfl.archive;

/**
 * Right to detach documents of a class from processes: always, only documents added in the same
 * place, or the default of the class.
 */
public enum DocumentDetachProtectionTypes {
	DEFAULT,
	ALWAYS,
	ONLY_ADDED_HERE
}
