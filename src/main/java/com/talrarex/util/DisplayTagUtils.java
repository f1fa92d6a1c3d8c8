package com.talrarex.util;

import com.talrarex.util.sort.properties.SortProperty;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.ServiceFactory;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.util.ParamEncoder;

/**
 * Stronicowanie i sortowanie list display tag (parametry tabeli kodowane wg jej id, jak w
 * PositionsSearchPageSetup): strona "p" (od 1), kolumna sortowania "s" (sortName = nazwa stalej
 * SortProperty) i kierunek "o" (1 - malejaco).
 */
public class DisplayTagUtils {

	/**
	 * Liczba wierszy na stronie z ustawien uzytkownika.
	 */
	public static Integer getUserPageSize(String userName) {
		return ServiceFactory.getUserSettingsService().getUserPageSize(userName);
	}

	/**
	 * Numer strony tabeli (od 1); 1 gdy brak lub niepoprawny.
	 */
	public static Integer getPageNumber(HttpServletRequest request, String tableId) {
		String value = request.getParameter(new ParamEncoder(tableId).encodeParameterName("p"));
		return StringUtils.isNumeric(value) && StringUtils.isNotEmpty(value) ? Math.max(1, Integer.parseInt(value)) : 1;
	}

	/**
	 * Indeks pierwszego wiersza strony.
	 */
	public static Integer getStartIndex(Integer pageNumber, Integer pageSize) {
		return Math.max(0, (pageNumber - 1) * pageSize);
	}

	/**
	 * Sortowanie wybrane w tabeli; null (kolejnosc domyslna) gdy kolumny brak lub nie jest jedna z
	 * podanych.
	 */
	public static <E extends Enum<E> & SortProperty> Sorter getSorter(HttpServletRequest request, String tableId,
			Class<E> sortProperties) {
		ParamEncoder encoder = new ParamEncoder(tableId);
		String column = request.getParameter(encoder.encodeParameterName("s"));
		if (StringUtils.isBlank(column)) {
			return null;
		}
		for (E property : sortProperties.getEnumConstants()) {
			if (property.name().equalsIgnoreCase(column)) {
				SortDirection direction = "1".equals(request.getParameter(encoder.encodeParameterName("o")))
						? SortDirection.DESC : SortDirection.ASC;
				return new Sorter(property.getProperty(), direction);
			}
		}
		return null;
	}
}
