package com.talrarex.util.notifications;

/**
 * Rodzaj odbiorcy powiadomienia systemowego.
 */
public enum NotificationReceiverType {
	/** uzytkownik o podanej nazwie */
	USER,
	/** wszyscy uzytkownicy grupy */
	GROUP,
	/** uzytkownik stanowiska o podanym symbolu */
	POSITION_SYMBOL,
	/** uzytkownik stanowiska o podanej nazwie */
	POSITION_NAME,
	/** wszyscy uzytkownicy */
	ALL;

	/**
	 * Typ o podanej nazwie (bez rozrozniania wielkosci liter), np. "user", "position_symbol".
	 * 
	 * @throws IllegalArgumentException dla nieznanej nazwy
	 */
	public static NotificationReceiverType getForString(String type) {
		for (NotificationReceiverType receiverType : values()) {
			if (receiverType.name().equalsIgnoreCase(type != null ? type.trim() : null)) {
				return receiverType;
			}
		}
		throw new IllegalArgumentException("Nieznany typ odbiorcy powiadomienia: " + type);
	}
}
