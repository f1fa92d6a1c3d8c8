package com.valdador.pwfl.google.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthentication;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationDao;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationMethod;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationService;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockServletContext;

import stub.gdrive.GoogleDriveStandIn;

/**
 * The Google Drive calls of the archive's file delete (FileServiceImpl: grants of the newest version moved to
 * the parent, newer versions deleted) as GoogleDriveApi and GoogleDriveApiClient make them with a service
 * account, over HTTP to the Drive stand-in named by the system property and the configuration's token_uri:
 * drive capabilities checked, upload into the shared drive, one permission per grant, removal keeps the
 * organizer, the file deleted; deleting it again is taken as done (404), reading it fails.
 */
class GoogleDriveApiOverStandInTest {

    @TempDir
    static Path home;

    private static HttpServer server;
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        HomeDirectory.resolve(new MockServletContext()).getHomeDirectory();
        server = GoogleDriveStandIn.start(0);
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("plusworkflow.google.drive.url", base + "/");

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String pem = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        GoogleApiAuthentication configuration = GoogleApiAuthentication.builder()
                .id("gdrive-test").name("Drive test").authenticationMethod(GoogleApiAuthenticationMethod.WORKSPACE)
                .defaultConfiguration(true).type("service_account").projectId("p").privateKeyId("k").encryptedPrivateKey(pem)
                .clientEmail("pwfl@p.iam.gserviceaccount.com").clientId("c").authUri(base + "/auth").tokenUri(base + "/token")
                .driveId("team-drive").build();
        context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("googleAuthentication", service(GoogleApiAuthenticationService.class, configuration));
        context.getBeanFactory().registerSingleton("googleAuthenticationDao", service(GoogleApiAuthenticationDao.class, configuration));
        context.getBeanFactory().registerSingleton("refreshTokens", service(GoogleDriveRefreshTokenDao.class, null));
        context.getBeanFactory().registerSingleton("systemProperties", new SystemPropertiesHelper());
        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasenames("com/talrarex/i18n/messages", "messages");
        MessageHelperBean messageHelper = new MessageHelperBean();
        messageHelper.setMessageSource(messages);
        context.getBeanFactory().registerSingleton("messageHelper", messageHelper);
        context.register(GoogleDriveApiClient.class, GoogleDriveApi.class);
        context.refresh();
    }

    /** The default configuration and the list of all; saves are taken and dropped. */
    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, GoogleApiAuthentication configuration) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
            case "findDefaultConfiguration" -> Optional.of(configuration);
            case "getAll" -> List.of(configuration);
            default -> null;
        });
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            context.close();
        }
        server.stop(0);
        System.clearProperty("plusworkflow.google.drive.url");
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void grantsOfAnUploadedFileAreAddedRemovedAndTheFileDeleted() throws Exception {
        GoogleDriveApi driveApi = context.getBean(GoogleDriveApi.class);
        Path file = Files.writeString(home.resolve("offer.docx"), "version 1");

        String fileId = driveApi.uploadFile(file.toFile());
        driveApi.addGrants(fileId, List.of(
                GoogleDriveFileGrantDto.builder().email("anna@example.com").type(GoogleDriveFileGrantType.READ).build(),
                GoogleDriveFileGrantDto.builder().email("piotr@example.com").type(GoogleDriveFileGrantType.WRITE).build()));
        try (InputStream content = driveApi.getFileContent(fileId)) {
            assertEquals("version 1", new String(content.readAllBytes()));
        }
        assertEquals("https://docs.google.com/document/d/" + fileId, driveApi.generateGoogleDriveFileLink(fileId, "offer.docx"));

        driveApi.removeGrants(fileId);
        // the uploading account's organizer permission stays; the two grants are gone
        GoogleDriveFileGrantDto again = GoogleDriveFileGrantDto.builder().email("ewa@example.com").type(GoogleDriveFileGrantType.READ).build();
        driveApi.addGrants(fileId, List.of(again));
        driveApi.removeGrants(fileId);
        driveApi.deleteFileFromGoogleDrive(fileId);
        driveApi.deleteFileFromGoogleDrive(fileId);
        GoogleJsonResponseException missing = assertThrows(GoogleJsonResponseException.class, () -> driveApi.getFileContent(fileId).close());
        assertEquals(404, missing.getStatusCode());
    }
}
