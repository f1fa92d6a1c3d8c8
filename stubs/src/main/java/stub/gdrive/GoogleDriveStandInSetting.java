/*
 * Setting step of the Google Drive stand-in (see GoogleDriveStandIn): makes the program's default Google API configuration
 * a service account (WORKSPACE) whose token_uri is the stand-in's /token, and a default Google Drive application. A new
 * RSA key is made for the account (the client signs its token request with it); the program keeps the key encrypted with
 * the key of its home directory (TextCipher), so the step encrypts it with the program's own TextCipher over the
 * program's home directory and writes the rows (pm_google_api_auth "gdrive-stand-in", pm_google_drive_app
 * "gdrive-stand-in", both default; other rows lose the default flag). The Drive address is a system property of the
 * program (see GoogleDriveStandIn).
 * Run with the WAR's classes after the program's first start (its upgrade makes the tables):
 *   java -cp <WEB-INF/classes>:<WEB-INF/lib/*>:<servlet-api.jar> -Dplusworkflow.home=<home parent>
 *   stub.gdrive.GoogleDriveStandInSetting http://localhost:<port> [jdbcUrl user password]
 */
package stub.gdrive;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.config.home.HomeDirectory;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

public final class GoogleDriveStandInSetting {

    static final String CONFIGURATION_ID = "gdrive-stand-in";
    static final String DRIVE_ID = "stand-in-drive";

    private GoogleDriveStandInSetting() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GoogleDriveStandInSetting http://localhost:<port> [jdbcUrl user password]");
            System.exit(2);
        }
        String jdbcUrl = args.length >= 4 ? args[1] : "jdbc:postgresql://localhost:5432/pwfl";
        String user = args.length >= 4 ? args[2] : "pwfl";
        String password = args.length >= 4 ? args[3] : "pwfl";
        // the program's home directory, resolved as the program does it (TextCipher keeps its key there)
        HomeDirectory.resolve(servletContext()).getHomeDirectory();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // PEM with its line breaks written as \n: the program puts the key into its credentials JSON as it is
        String pem = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(generator.generateKeyPair().getPrivate().getEncoded()).replace("\n", "\\n")
                + "\\n-----END PRIVATE KEY-----\\n";
        try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password)) {
            connection.setAutoCommit(false);
            update(connection, "UPDATE pm_google_api_auth SET is_default = false WHERE id <> ?", CONFIGURATION_ID);
            update(connection, "INSERT INTO pm_google_api_auth (id, name, authentication_method, is_default, active, type, project_id,"
                    + " private_key_id, private_key, client_email, client_id, auth_uri, token_uri, drive_id)"
                    + " VALUES (?, ?, 'WORKSPACE', true, false, 'service_account', ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (id) DO UPDATE"
                    + " SET is_default = true, private_key_id = EXCLUDED.private_key_id, private_key = EXCLUDED.private_key,"
                    + " client_email = EXCLUDED.client_email, auth_uri = EXCLUDED.auth_uri, token_uri = EXCLUDED.token_uri,"
                    + " drive_id = EXCLUDED.drive_id",
                    CONFIGURATION_ID, "Google Drive stand-in", "stand-in-project", "stand-in-key", TextCipher.encrypt(pem),
                    "pwfl@stand-in-project.iam.gserviceaccount.com", "stand-in-client", args[0] + "/auth", args[0] + "/token", DRIVE_ID);
            update(connection, "UPDATE pm_google_drive_app SET is_default = false WHERE id <> ?", CONFIGURATION_ID);
            update(connection, "INSERT INTO pm_google_drive_app (id, name, is_default, display_without_grants) VALUES (?, ?, true, false)"
                    + " ON CONFLICT (id) DO UPDATE SET is_default = true", CONFIGURATION_ID, "Google Drive stand-in");
            connection.commit();
        }
        System.out.println("Default Google API configuration and Google Drive application " + CONFIGURATION_ID + " -> " + args[0]);
    }

    private static void update(Connection connection, String sql, String... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Only what the home directory resolution reads: the class loader and the real path of the (absent) web root.
     */
    private static ServletContext servletContext() {
        return (ServletContext) Proxy.newProxyInstance(GoogleDriveStandInSetting.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, methodArgs) -> switch (method.getName()) {
                    case "getClassLoader" -> GoogleDriveStandInSetting.class.getClassLoader();
                    case "getRealPath" -> new File(String.valueOf(methodArgs[0])).getAbsolutePath();
                    default -> null;
                });
    }
}
