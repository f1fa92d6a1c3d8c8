/*
 * Runs the licence preview servlet directly on Spring mock requests and responses and reads its
 * JSON answer. Before any test, a small context supplies a UTF-8 message source, MessageHelperBean
 * and SpringContext, so the servlet can resolve its Polish error text. One test posts a multipart
 * upload from a session with a username and checks the error flags, the file data echoed back, and
 * that the uploaded part was deleted. The other sends a GET with no session and expects an empty
 * body.
 */
package com.valdador.pwfl.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

/**
 * The licence preview servlet (/LicensePreview): a logged-in user uploads a licence file and gets
 * its data back as JSON; what is no licence file is reported as damaged, and nobody without a
 * session gets an answer.
 */
class LicensePreviewTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // Beans are added with registerBean and only then refreshed, so all three exist when the
        // servlet looks them up.
        context = new AnnotationConfigApplicationContext();
        context.registerBean("messageSource", ResourceBundleMessageSource.class, () -> {
            ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
            messages.setBasenames("com/talrarex/i18n/messages");
            messages.setDefaultEncoding("UTF-8");
            return messages;
        });
        context.registerBean(MessageHelperBean.class);
        context.registerBean(SpringContext.class);
        context.refresh();
        // The locale is held per thread and is not reset here, so the errortext compared below is
        // the Polish bundle message.
        LocaleContextHolder.setLocale(new Locale("pl"));
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void fileThatIsNoLicenceIsReportedAsDamaged() throws Exception {
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        MockHttpSession session = new MockHttpSession();
        // The username attribute is what marks the caller as logged in; the second test shows the
        // servlet staying silent without a session.
        session.setAttribute("username", "admin");
        request.setSession(session);
        // One-element array so the anonymous subclass can record the call; the servlet is expected
        // to delete the uploaded part once it has read it.
        boolean[] deleted = {false};
        // The markup in the file name must come back unchanged in data[0].filename. The content
        // "not a licence" is 13 UTF-8 bytes, which is the filesize expected in data[1].
        MockPart part = new MockPart("file", "<b>licence</b>.lic", "not a licence".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void delete() {
                deleted[0] = true;
            }
        };
        request.addPart(part);
        MockHttpServletResponse response = new MockHttpServletResponse();

        new LicensePreview().doPost(request, response);

        JSONObject answer = new JSONObject(response.getContentAsString());
        assertTrue(answer.getBoolean("badfile"));
        assertEquals("Plik z licencja jest uszkodzony.", answer.getString("errortext"));
        assertEquals("<b>licence</b>.lic", answer.getJSONArray("data").getJSONObject(0).getString("filename"));
        assertEquals(13, answer.getJSONArray("data").getJSONObject(1).getLong("filesize"));
        assertTrue(deleted[0]);
    }

    @Test
    void requestWithoutLoggedUserGetsNoAnswer() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();

        // A bare request with no session: the servlet writes nothing, so the content is the empty
        // string.
        new LicensePreview().doGet(new MockHttpServletRequest(), response);

        assertEquals("", response.getContentAsString());
    }
}
