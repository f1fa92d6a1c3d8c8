package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where a document is added from; the source's suffix is appended to the "release" right of a
 * document class that the user must hold.
 */
@Getter
@AllArgsConstructor
public enum DocumentUploadSource {
	/** added to a process (form of an activity): the plain "release" right */
	PROCESS("");

	private final String rightSuffix;
}
