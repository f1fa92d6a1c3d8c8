package com.talrarex.util.notifications;

import com.talrarex.database.notifications.NotificationConfiguration;

import org.apache.log4j.Logger;

/**
 * Rozstrzyga, czy dla procesu wysylane sa powiadomienia systemowe (wg jego konfiguracji lub
 * konfiguracji domyslnej).
 */
public class NotificationsResolver {

	private static final Logger log = Logger.getLogger(NotificationsResolver.class);

	private final NotificationConfiguration configuration;

	private final String processDefId;

	public NotificationsResolver(NotificationConfiguration configuration, String processDefId) {
		this.configuration = configuration;
		this.processDefId = processDefId;
	}

	/**
	 * @return true, gdy konfiguracja istnieje i powiadomienia sa wlaczone
	 */
	public boolean resolve() {
		boolean enabled = configuration != null && Boolean.TRUE.equals(configuration.getEnabled());
		log.debug("Powiadomienia dla procesu " + processDefId + ": " + (enabled ? "wlaczone" : "wylaczone"));
		return enabled;
	}
}
