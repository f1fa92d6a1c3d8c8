/*
 * Wires SelfUnblockUserService by hand with real EmailServiceImpl, EmailSupportServiceImpl and
 * SystemPropertiesBeanImpl objects and sends unblock mails to a GreenMail server. The system
 * parameter service is a proxy that answers null to every call. SystemPropertiesBeanImpl therefore
 * reads the mail server, port, sender and HttpLink from the Properties behind the SharkHelper.
 * SpringContext is given a context holding a MessageHelperBean before the service's init and is
 * cleared after each test. One test sends twice and expects a single mail with a link; the other
 * fails first against a closed port and then expects the retry to go out.
 */
package com.valdador.pwfl.administration.user.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.email.EmailServiceImpl;
import com.valdador.pwfl.administration.system.SystemPropertiesBeanImpl;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.shark.SharkHelper;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Properties;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The unblock e-mail of a blocked user's sign-in (UserAuthorizationServlet): it goes out through the SMTP
 * server that the DefaultMailMessageHandler.* keys of the Shark configuration (PlusWorkflow.conf, read
 * while the database holds no such parameter) name - here a GreenMail server on a free port - with a
 * link under HttpLink; while that link is valid no second mail goes out, and a failed send leaves no
 * link behind, so the next sign-in tries again.
 */
class SelfUnblockEmailTest {

    /**
     * Read through SharkHelper.getProperties. The retry test changes the port here after setup,
     * and the next send picks it up.
     */
    private final Properties sharkConf = new Properties();

    private GreenMail smtp;

    private SelfUnblockUserService selfUnblockUserService;

    @BeforeEach
    void start() {
        // dynamicPort picks a free port rather than the fixed test port, and getSmtp().getPort()
        // reports it.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        sharkConf.setProperty(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER.getKey(), "localhost");
        sharkConf.setProperty(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO.getKey(),
                String.valueOf(smtp.getSmtp().getPort()));
        sharkConf.setProperty(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL.getKey(), "pwfl@localhost");
        sharkConf.setProperty(DefinedSystemParameter.HTTPLINK.getKey(), "http://localhost:8080/pwfl/");

        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasename("com/talrarex/i18n/messages");
        messages.setDefaultEncoding("UTF-8");
        StaticApplicationContext context = new StaticApplicationContext();
        context.registerSingleton("messageHelperBean", MessageHelperBean.class);
        // SpringContext is handed this context, so lookups of MessageHelperBean through it find
        // one backed by the bundle above.
        context.getBean(MessageHelperBean.class).setMessageSource(messages);
        new SpringContext().setApplicationContext(context);

        // Every method returns null, standing for a database that holds no parameters.
        SystemParameterService noDatabaseParameters = (SystemParameterService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SystemParameterService.class}, (proxy, method, args) -> null);
        SystemPropertiesBeanImpl systemProperties = new SystemPropertiesBeanImpl(noDatabaseParameters, new SharkHelper() {
            @Override
            public Properties getProperties() {
                return sharkConf;
            }
        });
        // The user settings proxy also answers null to every call.
        UserSettingsService noSettings = (UserSettingsService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {UserSettingsService.class}, (proxy, method, args) -> null);

        EmailServiceImpl emailService = new EmailServiceImpl();
        // The same SystemPropertiesBeanImpl feeds the mail service, the support service and the
        // helper, so one Properties object configures them all.
        ReflectionTestUtils.setField(emailService, "systemProperties", systemProperties);
        EmailSupportServiceImpl emailSupport = new EmailSupportServiceImpl();
        ReflectionTestUtils.setField(emailSupport, "systemProperties", systemProperties);
        ReflectionTestUtils.setField(emailSupport, "userSettingsService", noSettings);
        ReflectionTestUtils.setField(emailSupport, "emailService", emailService);
        SystemPropertiesHelper systemPropertiesHelper = new SystemPropertiesHelper();
        ReflectionTestUtils.setField(systemPropertiesHelper, "systemPropertiesBean", systemProperties);

        selfUnblockUserService = new SelfUnblockUserService();
        ReflectionTestUtils.setField(selfUnblockUserService, "emailSupportService", emailSupport);
        ReflectionTestUtils.setField(selfUnblockUserService, "emailService", emailService);
        ReflectionTestUtils.setField(selfUnblockUserService, "systemPropertiesHelper", systemPropertiesHelper);
        ReflectionTestUtils.setField(selfUnblockUserService, "cacheFactory", new GuavaCacheFactory());
        // Called last, once every field is in place.
        ReflectionTestUtils.invokeMethod(selfUnblockUserService, "init");
    }

    @AfterEach
    void stop() {
        smtp.stop();
        // Clearing the static holder keeps this context from reaching later tests.
        new SpringContext().setApplicationContext(null);
    }

    @Test
    void mailsTheUnblockLinkOnceWhileItIsValid() throws Exception {
        selfUnblockUserService.sendSelfUnblockEmail(user());
        // The second call comes while the first link is still valid, so only one mail arrives.
        selfUnblockUserService.sendSelfUnblockEmail(user());

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("jan@example.com", received[0].getAllRecipients()[0].toString());
        assertEquals("pwfl@localhost", received[0].getFrom()[0].toString());
        assertEquals("Zablokowanie konta", received[0].getSubject());
        String body = GreenMailUtil.getBody(received[0]);
        // The link is HttpLink plus api/users/unblock/ and a 36-character token of hex digits and
        // dashes.
        assertTrue(body.matches("(?s).*href=\"http://localhost:8080/pwfl/api/users/unblock/[0-9a-f-]{36}\".*"), body);
    }

    @Test
    void triesAgainAfterAFailedSend() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the send is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        sharkConf.setProperty(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO.getKey(), String.valueOf(closedPort));
        // The failed send throws MessagingException.
        assertThrows(MessagingException.class, () -> selfUnblockUserService.sendSelfUnblockEmail(user()));

        sharkConf.setProperty(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO.getKey(),
                String.valueOf(smtp.getSmtp().getPort()));
        // With the port restored, the retry is not blocked by the failed attempt, so exactly one
        // mail is received.
        selfUnblockUserService.sendSelfUnblockEmail(user());

        assertEquals(1, smtp.getReceivedMessages().length);
    }

    private static User user() {
        User user = new User();
        user.setUserName("jkowalski");
        user.setEmail("jan@example.com");
        return user;
    }
}
