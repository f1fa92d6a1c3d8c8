package com.talrarex.email.buffer;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.config.home.HomeDirectory;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Buforowane wysyłanie wiadomości e-mail: wiadomości odłożone jako pliki *.eml w katalogu
 * data/mail-buffer katalogu domowego są co minutę wysyłane przez serwer SMTP z parametrów
 * DefaultMailMessageHandler i usuwane z bufora. Włączane właściwością
 * BufferedMailSender.Enabled konfiguracji Shark.
 */
public class BufferedMailSender {

	private static final Logger logger = Logger.getLogger(BufferedMailSender.class);

	private static final String ENABLED_PROPERTY = "BufferedMailSender.Enabled";

	private static final long PERIOD = 60 * 1000L;

	private static final BufferedMailSender INSTANCE = new BufferedMailSender();

	public static BufferedMailSender getInstance() {
		return INSTANCE;
	}

	public boolean enabled() {
		return Boolean.parseBoolean(Shark.getInstance().getProperties().getProperty(ENABLED_PROPERTY, "false"));
	}

	/**
	 * Uruchamia timer wysyłający bufor; zatrzymanie timera należy do wywołującego.
	 */
	public Timer start() {
		Timer timer = new Timer("BufferedMailSender", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					sendBuffer();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}, PERIOD, PERIOD);
		return timer;
	}

	private void sendBuffer() throws Exception {
		Path buffer = HomeDirectory.getInstance().createDirectory("data/mail-buffer");
		Session session = null;
		try (DirectoryStream<Path> mails = Files.newDirectoryStream(buffer, "*.eml")) {
			for (Path mail : mails) {
				if (session == null) {
					session = createSession();
				}
				try (InputStream in = Files.newInputStream(mail)) {
					MimeMessage message = new MimeMessage(session, in);
					if (message.getFrom() == null) {
						message.setFrom(SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL));
					}
					Transport.send(message, message.getRecipients(Message.RecipientType.TO));
				}
				// Wiadomość, której nie udało się wysłać, zostaje w buforze do następnej próby.
				Files.delete(mail);
				logger.info("Wysłano wiadomość z bufora: " + mail.getFileName());
			}
		}
	}

	private Session createSession() {
		Properties props = new Properties();
		props.put("mail.smtp.host", SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER));
		props.put("mail.smtp.port", String.valueOf(SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO)));
		boolean auth = Boolean.TRUE.equals(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH));
		props.put("mail.smtp.auth", String.valueOf(auth));
		props.put("mail.smtp.ssl.enable", String.valueOf(Boolean.TRUE.equals(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL))));
		props.put("mail.smtp.starttls.enable", String.valueOf(Boolean.TRUE.equals(SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS))));
		if (!auth) {
			return Session.getInstance(props);
		}
		String user = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
		String password = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
		return Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
	}
}
