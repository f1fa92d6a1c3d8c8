/*
 * Builds a MIME message from an EmailMessage and sends it over an SMTP session configured from
 * system parameters. send first calls createSession, then sets sender, recipients, subject and
 * date. It fills the body from buildText, which gives either a template with its placeholders
 * replaced or the plain content, as HTML or plain text. Finally it hands the message to Transport
 * and logs it. Every SMTP setting is read from SystemPropertiesBean on each call, so changed
 * parameters apply to the next message.
 */
package com.valdador.pwfl.administration.email;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends e-mail through the SMTP server of the DefaultMailMessageHandler.* system parameters
 * (server, port, sender address, authentication, SSL or STARTTLS).
 */
@Slf4j
@Service("emailService")
@Provides(EmailService.class)
public class EmailServiceImpl implements EmailService {

    /**
     * Source of the sender address and of all SMTP settings, read anew for each message.
     */
    @Autowired
    private SystemPropertiesBean systemProperties;

    @Override
    public void send(EmailMessage emailMessage) throws MessagingException {
        // A new session per message, built from the current parameters.
        Session session = createSession();
        MimeMessage message = new MimeMessage(session);
        String sender = systemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
        // A missing or blank sender parameter leaves From unset instead of failing on an empty
        // address.
        if (StringUtils.isNotBlank(sender)) {
            message.setFrom(new InternetAddress(sender));
        }
        // Each recipient goes to TO, and an invalid address makes InternetAddress throw
        // AddressException, a MessagingException, before anything is sent.
        for (String recipient : emailMessage.getRecipients()) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        }
        // The subject is encoded as UTF-8 so that non-ASCII characters survive.
        message.setSubject(emailMessage.getSubject(), StandardCharsets.UTF_8.name());
        message.setSentDate(new Date());
        String text = buildText(emailMessage);
        // HTML needs the explicit content type, while setText produces text/plain in the given
        // charset.
        if (emailMessage.isHtml()) {
            message.setContent(text, "text/html; charset=UTF-8");
        } else {
            message.setText(text, StandardCharsets.UTF_8.name());
        }
        // Transport.send connects with the session's properties and authenticator and throws
        // MessagingException on failure, so the log line below runs only after a successful send.
        Transport.send(message);
        // The task suffix is added only when EmailInfo carries a task name, e.g. " (scheduled task
        // nightly)".
        log.info("E-mail [{}] sent to {}{}", emailMessage.getSubject(), emailMessage.getRecipients(),
                emailMessage.getEmailInfo() != null && emailMessage.getEmailInfo().getScheduledTaskName() != null
                        ? " (scheduled task " + emailMessage.getEmailInfo().getScheduledTaskName() + ")" : "");
    }

    /**
     * The template (when given) with every parameter key replaced by its value; otherwise the
     * content.
     */
    private String buildText(EmailMessage emailMessage) throws MessagingException {
        InputStream template = emailMessage.getTemplateInputStream();
        // Without a template the content is used, and a null content becomes an empty body.
        if (template == null) {
            return StringUtils.defaultString(emailMessage.getContent());
        }
        String text;
        try {
            // Reads the whole template as UTF-8, and the caller keeps ownership of the stream,
            // which this method does not close.
            text = IOUtils.toString(template, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable template surfaces as MessagingException, the one checked type send
            // declares.
            throw new MessagingException("Cannot read e-mail template", e);
        }
        Map<String, String> params = emailMessage.getParams();
        if (params != null) {
            // Literal replacement in map order: key "@code@" with value "123" turns "Code: @code@"
            // into "Code: 123", and a null value removes the placeholder. Later keys are also
            // replaced inside values inserted earlier.
            for (Map.Entry<String, String> param : params.entrySet()) {
                text = text.replace(param.getKey(), StringUtils.defaultString(param.getValue()));
            }
        }
        return text;
    }

    /**
     * The SMTP session of the DefaultMailMessageHandler.* parameters (also used by BufferedMailSender).
     */
    public Session createSession() {
        Properties properties = new Properties();
        properties.put("mail.smtp.host",
                systemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER));
        Long port = systemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO);
        // Without a port parameter mail.smtp.port is left out and the mail library uses its
        // default.
        if (port != null) {
            properties.put("mail.smtp.port", port.toString());
        }
        // A missing SMTPAUTH parameter counts as false through BooleanUtils.isTrue, and the flag
        // is always written as "true" or "false".
        boolean auth = BooleanUtils.isTrue(systemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH));
        properties.put("mail.smtp.auth", String.valueOf(auth));
        // SSL and STARTTLS are separate flags, each set only when its parameter is true.
        if (BooleanUtils.isTrue(systemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL))) {
            properties.put("mail.smtp.ssl.enable", "true");
        }
        if (BooleanUtils.isTrue(systemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS))) {
            properties.put("mail.smtp.starttls.enable", "true");
        }
        // Without authentication the user and password parameters are never read.
        if (!auth) {
            return Session.getInstance(properties);
        }
        // User and password are read once and captured by the authenticator, so this session keeps
        // them even if the parameters change later.
        String user = systemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
        String password = systemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
        return Session.getInstance(properties, new Authenticator() {
            // Called by the mail library when the server asks for credentials.
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }
}
