/*
 * Drives GraphApi and GraphApiClient, wired in a hand-built Spring context, against a local HTTP
 * server started by GraphStandIn, whose address reaches the code through the login and Graph URL
 * system properties. The authentication, OneDrive application and refresh-token services are
 * dynamic proxies that return a fixed default and a fixed list. The first test uploads a file,
 * adds two grants, reads back the link, permissions and content, then removes the grants and
 * deletes the item, and checks that later calls fail. The second test builds its own context with
 * an empty secret and expects the refused token request to surface as an IOException.
 */
package com.valdador.pwfl.microsoft.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.graph.models.Permission;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationService;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationService;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantType;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockServletContext;

import stub.graph.GraphStandIn;

/**
 * The OneDrive calls of the archive's file delete (FileServiceImpl: grants of the newest version moved to
 * the parent, newer versions deleted) as GraphApi and GraphApiClient make them, over HTTP to the Graph
 * stand-in named by the system properties: application token, upload under the OneDrive application's
 * folder, one invite per grant, the grant's link, permissions removed, item deleted; an item that is not
 * there stops the grant removal; a refused token request stops the upload with the token server's reason.
 */
class GraphApiOverStandInTest {

    @TempDir
    static Path home;

    private static HttpServer server;
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws IOException {
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        // The home property is set and resolved before anything reads the home directory; resolve
        // is called only for its effect, and its result is dropped.
        HomeDirectory.resolve(new MockServletContext()).getHomeDirectory();
        // Port 0 lets the operating system choose a free port; the port actually bound is then
        // read from the server's address.
        server = GraphStandIn.start(0);
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("plusworkflow.microsoft.login.url", base);
        // The login URL is the bare server address, and the Graph URL is the same address with
        // /v1.0 appended; stop clears both properties.
        System.setProperty("plusworkflow.microsoft.graph.url", base + "/v1.0");

        // The shared context uses a non-empty secret and serves the first test; the second test
        // builds and closes a context of its own.
        context = context("secret");
    }

    /** GraphApi and GraphApiClient as the program wires them, over a default configuration with the given secret. */
    private static AnnotationConfigApplicationContext context(String secret) {
        MicrosoftGraphApiAuthentication configuration = MicrosoftGraphApiAuthentication.builder()
                .id("graph-test").name("Graph test").authenticationMethod(MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS)
                .userId("jan").clientId("client").tenantId("tenant").encryptedClientSecret(secret).defaultConfiguration(true)
                .build();
        OneDriveApplication application = new OneDriveApplication();
        // This directory name becomes the folder in the uploaded item's path, which the link
        // pattern in the first test checks.
        application.setDirectoryName("pwfl");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The ready-made beans are registered as singletons before register and refresh, so that
        // GraphApiClient and GraphApi can be wired with them during refresh.
        context.getBeanFactory().registerSingleton("graphAuthentication", service(MicrosoftGraphApiAuthenticationService.class,
                Optional.of(configuration), List.of(configuration)));
        context.getBeanFactory().registerSingleton("oneDriveApplications", service(OneDriveApplicationService.class,
                Optional.of(application), List.of(application)));
        // The refresh-token DAO proxy has no default and no list, so every call on it returns
        // null.
        context.getBeanFactory().registerSingleton("refreshTokens", service(MicrosoftGraphRefreshTokenDao.class, null, null));
        context.getBeanFactory().registerSingleton("systemProperties", new SystemPropertiesHelper());
        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasenames("com/talrarex/i18n/messages", "messages");
        MessageHelperBean messageHelper = new MessageHelperBean();
        messageHelper.setMessageSource(messages);
        context.getBeanFactory().registerSingleton("messageHelper", messageHelper);
        context.register(GraphApiClient.class, GraphApi.class);
        context.refresh();
        return context;
    }

    /** The default configuration and the list of all; saves are taken and dropped. */
    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, Optional<?> defaultOne, List<?> all) {
        // Calls are dispatched by method name alone: findDefaultConfiguration returns the given
        // Optional, getAll returns the list, and every other method returns null, so saves have no
        // effect. A method with a primitive return type would make the proxy throw
        // NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
            case "findDefaultConfiguration" -> defaultOne;
            case "getAll" -> all;
            default -> null;
        });
    }

    @AfterAll
    static void stop() {
        // context is still null if start failed before assigning it, so the null check lets the
        // rest of the cleanup run.
        if (context != null) {
            context.close();
        }
        server.stop(0);
        System.clearProperty("plusworkflow.microsoft.login.url");
        System.clearProperty("plusworkflow.microsoft.graph.url");
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void grantsOfAnUploadedFileAreInvitedListedRemovedAndTheItemDeleted() throws Exception {
        GraphApi graphApi = context.getBean(GraphApi.class);
        Path file = Files.writeString(home.resolve("contract.docx"), "version 1");

        // The returned item id is what every later call in this test uses to address the uploaded
        // file.
        String itemId = graphApi.uploadFileToOneDrive(file.toString(), false);
        // One grant is read with the default sign-in setting and the other is write with sign-in
        // required; the permissions are expected back in this order.
        List<OneDriveItemGrantDto> grants = List.of(
                OneDriveItemGrantDto.builder().email("anna@example.com").type(OneDriveItemGrantType.READ).build(),
                OneDriveItemGrantDto.builder().email("piotr@example.com").type(OneDriveItemGrantType.WRITE).requireSignInToView(true).build());
        // addGrants fills in each grant's URL, which the sourcedoc check below relies on.
        graphApi.addGrants(itemId, grants);

        String link = graphApi.generateOneDriveItemLink(itemId);
        // The expected link is the local server's address, then a personal path under Documents,
        // the application's folder, the file name with a numeric part added before .docx, and the
        // query ?web=1.
        assertTrue(link.matches("http://localhost:\\d+/personal/jan/Documents/pwfl/contract-\\d+\\.docx\\?web=1"), link);
        assertTrue(grants.get(0).getUrl().contains("sourcedoc=" + itemId), grants.get(0).getUrl());
        List<Permission> permissions = graphApi.getPermissions(itemId);
        // Each permission's roles are compared as a list, so the expected value is [[read],
        // [write]], in the order the grants were added.
        assertEquals(List.of(List.of("read"), List.of("write")), permissions.stream().map(p -> p.roles).toList());
        try (var content = graphApi.getItemContent(itemId)) {
            assertEquals("version 1", new String(content.readAllBytes()));
        }

        // After the grants are removed, no permissions remain; after the item is deleted, reading
        // its content throws, and removeGrants throws OneDriveRemoveGrantsException because the
        // item is gone.
        graphApi.removeGrants(itemId);
        assertEquals(0, graphApi.getPermissions(itemId).size());
        graphApi.deleteFileFromOneDrive(itemId);
        assertThrows(Exception.class, () -> graphApi.getItemContent(itemId));
        assertThrows(OneDriveRemoveGrantsException.class, () -> graphApi.removeGrants(itemId));
    }

    @Test
    void aRefusedTokenRequestStopsTheUploadWithTheServersReason() throws Exception {
        Path file = Files.writeString(home.resolve("refused.docx"), "version 1");
        // try-with-resources closes this extra context and leaves the shared one untouched.
        try (AnnotationConfigApplicationContext withoutSecret = context("")) {
            IOException refused = assertThrows(IOException.class,
                    () -> withoutSecret.getBean(GraphApi.class).uploadFileToOneDrive(file.toString(), false));
            // The reason is carried by the cause: its message begins with the program's own prefix
            // and goes on with the token server's text.
            assertTrue(refused.getCause().getMessage().startsWith("Błąd podczas pobierania tokena aplikacji Microsoft Graph Api: "), refused.getCause().getMessage());
            assertTrue(refused.getCause().getMessage().contains("client_id, client_secret and a known grant_type are required"));
        }
    }
}
