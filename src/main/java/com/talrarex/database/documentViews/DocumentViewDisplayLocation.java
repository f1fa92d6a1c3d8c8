package com.talrarex.database.documentViews;

/**
 * Miejsce wyswietlania widoku dokumentow.
 */
public enum DocumentViewDisplayLocation {
	/** na formularzu zadania */
	FORM,
	/** w historii procesu */
	HISTORY,
	/** na formularzu zadania i w historii procesu */
	ALL
}
