package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Right to detach documents of a class from processes: always, only documents added in the same
 * place, or the default of the class. ALWAYS and ONLY_ADDED_HERE are rights under the document
 * class in the rights tree (system.archive.docclasses.ID.rightSubPath); type names the choice in
 * forms and the audit.
 */
@Getter
@AllArgsConstructor
public enum DocumentDetachProtectionTypes {
	DEFAULT("default", "detach.default"),
	ALWAYS("always", "detach.always"),
	ONLY_ADDED_HERE("onlyaddedhere", "detach.addedhere");

	private final String type;

	private final String rightSubPath;
}
