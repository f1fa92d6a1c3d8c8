package com.talrarex.util;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Wartosc jednego indeksu dokumentu (id indeksu klasy dokumentow, nazwa, wartosc jako tekst).
 */
@Getter
@Setter
public class IndexData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private String value;

	public IndexData(Long id, String value) {
		this.id = id;
		this.value = value;
	}
}
