/*
 * Setting step of the Microsoft Graph stand-in (see GraphStandIn): makes the program's default Microsoft Graph
 * configuration (application permissions) and default OneDrive application those of the stand-in. This source has no
 * administration path for them, and the program keeps the client secret encrypted with the key of its home directory
 * (TextCipher), so the step encrypts it with the program's own TextCipher over the program's home directory and writes
 * the two rows (pm_ms_graph_api_auth "graph-stand-in", pm_one_drive_app "onedrive-stand-in", both default; other rows lose
 * the default flag). The addresses themselves are system properties of the program (see GraphStandIn).
 * Run with the WAR's classes after the program's first start (its upgrade makes the tables):
 *   java -cp <WEB-INF/classes>:<WEB-INF/lib/*>:<servlet-api.jar> -Dplusworkflow.home=<home parent>
 *   stub.graph.GraphStandInSetting [jdbcUrl user password]
 */
package stub.graph;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.config.home.HomeDirectory;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public final class GraphStandInSetting {

    static final String CONFIGURATION_ID = "graph-stand-in";
    static final String USER_ID = "stand-in-user";

    private GraphStandInSetting() {
    }

    public static void main(String[] args) throws Exception {
        String jdbcUrl = args.length >= 3 ? args[0] : "jdbc:postgresql://localhost:5432/pwfl";
        String user = args.length >= 3 ? args[1] : "pwfl";
        String password = args.length >= 3 ? args[2] : "pwfl";
        // the program's home directory, resolved as the program does it (TextCipher keeps its key there)
        HomeDirectory.resolve(servletContext()).getHomeDirectory();
        String secret = TextCipher.encrypt("graph-stand-in-secret");
        try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password)) {
            connection.setAutoCommit(false);
            update(connection, "UPDATE pm_ms_graph_api_auth SET is_default = false WHERE id <> ?", CONFIGURATION_ID);
            update(connection, "INSERT INTO pm_ms_graph_api_auth (id, name, authentication_method, user_id, client_id, tenant_id, client_secret,"
                    + " is_default, active, scope) VALUES (?, ?, 'APPLICATION_PERMISSIONS', ?, ?, ?, ?, true, false, ?) ON CONFLICT (id) DO UPDATE"
                    + " SET user_id = EXCLUDED.user_id, client_id = EXCLUDED.client_id, tenant_id = EXCLUDED.tenant_id,"
                    + " client_secret = EXCLUDED.client_secret, is_default = true, scope = EXCLUDED.scope",
                    CONFIGURATION_ID, "Microsoft Graph stand-in", USER_ID, "stand-in-client", "stand-in-tenant", secret,
                    "https://graph.microsoft.com/.default");
            update(connection, "UPDATE pm_one_drive_app SET is_default = false WHERE id <> ?", "onedrive-stand-in");
            update(connection, "INSERT INTO pm_one_drive_app (id, name, is_default, directory_name) VALUES (?, ?, true, ?)"
                    + " ON CONFLICT (id) DO UPDATE SET is_default = true, directory_name = EXCLUDED.directory_name",
                    "onedrive-stand-in", "OneDrive stand-in", "pwfl");
            connection.commit();
        }
        System.out.println("Default Microsoft Graph configuration " + CONFIGURATION_ID + " and OneDrive application onedrive-stand-in written");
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
        return (ServletContext) Proxy.newProxyInstance(GraphStandInSetting.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, methodArgs) -> switch (method.getName()) {
                    case "getClassLoader" -> GraphStandInSetting.class.getClassLoader();
                    case "getRealPath" -> new File(String.valueOf(methodArgs[0])).getAbsolutePath();
                    default -> null;
                });
    }
}
