/*
 * Lists the process rights. Each constant carries a fixed string value that the Lombok getter
 * getValue exposes.
 */
package com.valdador.pwfl.workflow.process.protections;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public enum ProcessRight {
	VIEW("Podglad_procesu"),		
	CREATE("Tworzenie_procesu"),
	DELETE("Usuwanie_procesu"),
	STATS("Statystyki"),
	HISTORY("Historie_wszystkich_procesow"),		
	HISTORYCOMMENTS("Komentowanie_zadania_na_dowolnym_etapie"), 
	PROCESSDASHBOARD("Dostep_do_pulpitu_procesowego"),
	PROCESSVISIBILITY("Widocznosc_procesu");

	/**
	 * Every constant passes a value to the all-args constructor, so this field is non-null for all
	 * eight.
	 */
	private String value;
}
