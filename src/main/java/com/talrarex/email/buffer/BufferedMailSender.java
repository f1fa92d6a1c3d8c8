package com.talrarex.email.buffer;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.email.EmailServiceImpl;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.util.SpringContext;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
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
					session = SpringContext.getBean(EmailServiceImpl.class).createSession();
				}
				try (InputStream in = Files.newInputStream(mail)) {
					MimeMessage message = new MimeMessage(session, in);
					if (message.getFrom() == null) {
						message.setFrom(SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL));
					}
					Transport.send(message);
				} catch (Exception e) {
					logger.error("Nie udało się wysłać wiadomości z bufora: " + mail.getFileName(), e);
					continue;
				}
				// Wiadomość, której nie udało się wysłać, zostaje w buforze do następnej próby.
				Files.delete(mail);
				logger.info("Wysłano wiadomość z bufora: " + mail.getFileName());
			}
		}
	}
}
