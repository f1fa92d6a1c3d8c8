package com.valdador.pwfl.archive;

/**
 * Block cipher mode of a document class's file encryption; GCM when none is set (CipherManager).
 */
public enum CipherMode {
	ECB,
	GCM
}
