package com.talrarex.util;

import com.valdador.pwfl.administration.processNotifications.ProcessEmailNotification;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Powiadomienie e-mail procesu do wyswietlenia: definicja (z odbiorcami) i nazwy zadan, ktore je
 * wyzwalaja.
 */
@Getter
@AllArgsConstructor
public class NotificationInfo {

	private final ProcessEmailNotification notification;

	private final List<String> activityNames;
}
