/*
 * Sends mail through EmailServiceImpl to a GreenMail SMTP server on the ServerSetupTest port and
 * checks what arrived. Before each test the SMTP host, port and sender go into a map under their
 * DefinedSystemParameter keys. A ParametersOf built on that map is set into the service's
 * systemProperties field, so the service reads its configuration from the map. The tests cover a
 * template with placeholders sent to two recipients, plain content without a template, and a
 * malformed recipient.
 */
package com.valdador.pwfl.administration.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * E-mail (MFA codes, password links, scheduled task notices) through the SMTP server of the
 * DefaultMailMessageHandler.* parameters, here a local GreenMail server: the template's
 * placeholders are filled in, the sender is the configured address, and a malformed recipient is
 * refused before anything is sent.
 */
class EmailServiceImplTest {

    /**
     * The assertions on message counts and on received[0] assume the mailbox holds only the
     * current test's mail.
     */
    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * The same map object is handed to ParametersOf, so the entries put here are what the service
     * reads.
     */
    private final Map<String, Object> parameters = new HashMap<>();

    private EmailServiceImpl emailService;

    @BeforeEach
    void configure() {
        parameters.put(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER.getKey(), "localhost");
        // Stored as a Long because ParametersOf.getLong casts to Long; an Integer here would fail
        // that cast.
        parameters.put(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO.getKey(), (long) ServerSetupTest.SMTP.getPort());
        parameters.put(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL.getKey(), "workflow@example.com");
        emailService = new EmailServiceImpl();
        ReflectionTestUtils.setField(emailService, "systemProperties", new ParametersOf(parameters));
    }

    @Test
    void sendsTheTemplateWithItsPlaceholdersFilledIn() throws Exception {
        // The keys include the @ marks, which match the placeholders exactly as they appear in the
        // template text.
        Map<String, String> params = new HashMap<>();
        params.put("@code@", "482913");
        params.put("@login@", "jkowalski");

        // Two recipients yield two received messages, one per delivery, hence the count of 2
        // below.
        emailService.send(EmailMessage.builder()
                .recipient("jan@example.com")
                .recipient("anna@example.com")
                .subject("Kod uwierzytelniający")
                .templateInputStream(new ByteArrayInputStream(
                        "<p>@login@: <b>@code@</b></p>".getBytes(StandardCharsets.UTF_8)))
                .params(params)
                .isHtml(true)
                .build());

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Kod uwierzytelniający", received[0].getSubject());
        assertEquals(new InternetAddress("workflow@example.com"), received[0].getFrom()[0]);
        String body = GreenMailUtil.getBody(received[0]);
        assertTrue(body.contains("jkowalski: <b>482913</b>"), body);
        // isHtml(true) makes the content text/html; without it the next test shows text/plain.
        assertTrue(received[0].getContentType().startsWith("text/html"));
    }

    @Test
    void sendsPlainContentWithoutATemplate() throws Exception {
        emailService.send(EmailMessage.builder()
                .recipient("jan@example.com")
                .subject("Zaproszenie")
                .content("Spotkanie w środę")
                .build());

        MimeMessage received = smtp.getReceivedMessages()[0];
        // The non-ASCII characters check that the text survives encoding, and trim allows for
        // trailing line breaks.
        assertEquals("Spotkanie w środę", received.getContent().toString().trim());
        assertTrue(received.getContentType().startsWith("text/plain"));
    }

    @Test
    void refusesAMalformedRecipient() {
        // The doubled @ and dots make the address unparsable, and the exception comes before any
        // delivery, as the zero count below shows.
        assertThrows(MessagingException.class, () -> emailService.send(EmailMessage.builder()
                .recipient("jan@@example..com")
                .subject("x")
                .content("x")
                .build()));
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    /**
     * System parameters read from a map (the values the database would hold).
     */
    private static final class ParametersOf implements SystemPropertiesBean {

        private final Map<String, Object> values;

        ParametersOf(Map<String, Object> values) {
            this.values = values;
        }

        /**
         * Uses containsKey rather than a null check, so a key mapped to null yields null instead
         * of the default, while a missing key falls back to getDefaultValue.
         */
        private Object value(DefinedSystemParameter parameter) {
            return values.containsKey(parameter.getKey()) ? values.get(parameter.getKey()) : parameter.getDefaultValue();
        }

        /**
         * Each getter casts the stored object, so a value of the wrong type throws
         * ClassCastException. The key-with-default overloads return the default only when the key
         * is absent.
         */
        public Boolean getBoolean(DefinedSystemParameter p) { return (Boolean) value(p); }
        public Boolean getBoolean(String key) { return (Boolean) values.get(key); }
        public Boolean getBoolean(String key, Boolean d) { return values.containsKey(key) ? getBoolean(key) : d; }
        public Date getDate(DefinedSystemParameter p) { return (Date) value(p); }
        public Date getDate(String key) { return (Date) values.get(key); }
        public Date getDate(String key, Date d) { return values.containsKey(key) ? getDate(key) : d; }
        public Double getDouble(DefinedSystemParameter p) { return (Double) value(p); }
        public Double getDouble(String key) { return (Double) values.get(key); }
        public Double getDouble(String key, Double d) { return values.containsKey(key) ? getDouble(key) : d; }
        public Long getLong(DefinedSystemParameter p) { return (Long) value(p); }
        public Long getLong(String key) { return (Long) values.get(key); }
        public Long getLong(String key, Long d) { return values.containsKey(key) ? getLong(key) : d; }
        public String getPassword(DefinedSystemParameter p) { return (String) value(p); }
        public String getPassword(String key) { return (String) values.get(key); }
        public String getPassword(String key, String d) { return values.containsKey(key) ? getPassword(key) : d; }
        /**
         * Unlike the other getters, this one converts with toString, so the Long port comes back
         * as its decimal text; a null value stays null.
         */
        public String getString(DefinedSystemParameter p) { Object v = value(p); return v != null ? v.toString() : null; }
        public String getString(String key) { return (String) values.get(key); }
        public String getString(String key, String d) { return values.containsKey(key) ? getString(key) : d; }
    }
}
