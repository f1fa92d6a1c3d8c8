package com.talrarex.util.notifications;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

/**
 * Ogólne ustawienia powiadomień użytkowników.
 */
public class Helpers {

	/**
	 * Główny włącznik powiadomień (parametr systemowy NotificationsEnabled, domyślnie włączony).
	 */
	public static boolean isNotificationsEnabled() {
		return Boolean.TRUE.equals(SystemProperties.getBoolean(DefinedSystemParameter.NOTIFICATIONS_ENABLED));
	}
}
