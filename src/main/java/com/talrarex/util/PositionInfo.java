/*
 * Turns positions into read-only display rows. Each name goes through customi18n.getStringSilent.
 * The higher position, organizational unit and assigned user are reduced to text, and any that is
 * absent becomes an empty string.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Stanowisko do wyswietlenia na liscie: id, nazwa (tlumaczenie wlasne, gdy jest), symbol,
 * stanowisko nadrzedne i jednostka ("symbol - nazwa") oraz login uzytkownika.
 */
@Getter
@AllArgsConstructor
public class PositionInfo {

	private final Long id;

	private final String name;

	private final String symbol;

	private final String higherPosition;

	private final String organizationalUnit;

	private final String userName;

	public static List<PositionInfo> convertFromPositions(List<Position> positions, I18NCustom customi18n) {
		return positions.stream().map(position -> {
			Position higher = position.getHigherPosition();
			OrganizationalUnit ou = position.getOrganizationalUnit();
			// Higher position and unit both render as "symbol - name", so a unit with symbol "HR"
			// and name "Kadry" shows as "HR - Kadry". The rows keep the order of the input list.
			return new PositionInfo(position.getId(), customi18n.getStringSilent(position.getName()), position.getSymbol(),
					higher != null ? higher.getSymbol() + " - " + higher.getName() : "",
					ou != null ? ou.getSymbol() + " - " + ou.getName() : "",
					position.getUser() != null ? position.getUser().getUserName() : "");
		}).collect(Collectors.toList());
	}
}
