package com.valdador.cuf.mail;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>Konfiguracja SMTP: serwer, port, uzytkownik, haslo, adres nadawcy i tryby polaczenia</p>
 * <p>Konfiguracja systemowa to {@link SystemMailConfiguration}</p>
 */
@Getter
@Setter
public class MailConfiguration {

	private String host;

	private String smtpPort;

	private String user;

	private String password;

	private boolean smtpAuthEnabled;

	private String sourceMail;

	private boolean sslEnabled;

	private boolean tlsEnabled;
}
