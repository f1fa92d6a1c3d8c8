package com.talrarex.util;

import java.util.Calendar;

/**
 * Modyfikator znacznika daty, np. "+2d" lub "-1m": wartosc i jednostka przesuniecia.
 */
public class DateMarkerModifier {

	/**
	 * Jednostka przesuniecia: h - godziny, d - dni, w - tygodnie, m - miesiace, y - lata.
	 */
	public enum Type {
		HOUR(Calendar.HOUR_OF_DAY), DAY(Calendar.DAY_OF_MONTH), WEEK(Calendar.WEEK_OF_YEAR), MONTH(Calendar.MONTH), YEAR(Calendar.YEAR);

		private final int calendarField;

		Type(int calendarField) {
			this.calendarField = calendarField;
		}

		public int getCalendarField() {
			return calendarField;
		}

		static Type forSymbol(String symbol) {
			switch (symbol.toLowerCase()) {
				case "h":
					return HOUR;
				case "d":
					return DAY;
				case "w":
					return WEEK;
				case "m":
					return MONTH;
				case "y":
					return YEAR;
				default:
					throw new IllegalArgumentException("Nieznana jednostka modyfikatora daty: " + symbol);
			}
		}
	}

	private final int value;

	private final Type type;

	public DateMarkerModifier(int value, String type) {
		this.value = value;
		this.type = Type.forSymbol(type);
	}

	public int getValue() {
		return value;
	}

	public Type getType() {
		return type;
	}
}
