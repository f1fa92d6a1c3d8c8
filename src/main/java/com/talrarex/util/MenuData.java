package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.core.Ordered;

/**
 * Pozycja menu glownego: identyfikator (null dla pozycji wtyczek), adres, etykieta, kolejnosc i
 * ikona; sortowana wg kolejnosci (Ordered).
 */
@Getter
@AllArgsConstructor
public class MenuData implements Ordered {

	private final String id;

	private final String link;

	private final String label;

	private final int order;

	private final String iconName;
}
