/*
 * Setting step of the LLM proxy stand-in (see LlmProxyStandIn): makes the default Plus Proxy application of the
 * program point at the stand-in. This source has no administration screen or REST path for Plus Proxy applications,
 * and the program keeps their API key encrypted with the key of its home directory (TextCipher), so no seed SQL can
 * hold it. This step therefore runs the program's own PlusProxyApplicationService (its DAO, validation, key
 * encryption and "one default" rule) in a small Spring context of its own, over the program's database and home
 * directory: it creates application "llm-stand-in" as the default, or updates it when it is there. It waits for the
 * table pm_plus_proxy_app (made by the program's upgrade at its first start).
 * Run with the WAR's classes: java -cp <WEB-INF/classes>:<WEB-INF/lib/*> -Dplusworkflow.home=<home parent>
 *   stub.llm.LlmProxyStandInSetting http://localhost:<port> [jdbcUrl user password]
 */
package stub.llm;

import com.valdador.pwfl.administration.application.plusproxy.EditPlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.i18n.MessageHelperBean;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

public final class LlmProxyStandInSetting {

    static final String APPLICATION_ID = "llm-stand-in";
    private static final String API_KEY = "llm-stand-in-key";
    private static final int TABLE_WAIT_SECONDS = 300;

    private static String jdbcUrl = "jdbc:postgresql://localhost:5432/pwfl";
    private static String user = "pwfl";
    private static String password = "pwfl";

    private LlmProxyStandInSetting() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LlmProxyStandInSetting http://localhost:<port> [jdbcUrl user password]");
            System.exit(2);
        }
        if (args.length >= 4) {
            jdbcUrl = args[1];
            user = args[2];
            password = args[3];
        }
        // the program's home directory, resolved as the program does it (TextCipher keeps its key there)
        HomeDirectory.resolve(servletContext()).getHomeDirectory();
        waitForTable();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(Beans.class);
            context.scan("com.valdador.pwfl.administration.application.plusproxy");
            context.refresh();
            PlusProxyApplicationService service = context.getBean(PlusProxyApplicationService.class);
            if (service.findById(APPLICATION_ID).isPresent()) {
                service.update(APPLICATION_ID, new EditPlusProxyApplicationDto("LLM proxy stand-in", true, args[0], API_KEY));
            } else {
                service.create(new PlusProxyApplicationDto(APPLICATION_ID, "LLM proxy stand-in", true, args[0], API_KEY));
            }
            System.out.println("Default Plus Proxy application " + APPLICATION_ID + " -> " + args[0]);
        }
    }

    private static void waitForTable() throws SQLException, InterruptedException {
        for (int second = 0; ; second++) {
            try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password);
                 ResultSet table = connection.createStatement().executeQuery("SELECT to_regclass('pm_plus_proxy_app') IS NOT NULL")) {
                if (table.next() && table.getBoolean(1)) {
                    return;
                }
            } catch (SQLException e) {
                if (second >= TABLE_WAIT_SECONDS) {
                    throw e;
                }
            }
            if (second >= TABLE_WAIT_SECONDS) {
                throw new IllegalStateException("Table pm_plus_proxy_app is not there; start the program first");
            }
            Thread.sleep(1000);
        }
    }

    /**
     * Only what the home directory resolution reads: the class loader and the real path of the (absent) web root.
     */
    private static ServletContext servletContext() {
        return (ServletContext) Proxy.newProxyInstance(LlmProxyStandInSetting.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (proxy, method, methodArgs) -> switch (method.getName()) {
                    case "getClassLoader" -> LlmProxyStandInSetting.class.getClassLoader();
                    case "getRealPath" -> new File(String.valueOf(methodArgs[0])).getAbsolutePath();
                    default -> null;
                });
    }

    @Configuration
    @EnableTransactionManagement
    static class Beans {

        @Bean
        DataSource dataSource() {
            return new DriverManagerDataSource(jdbcUrl, user, password);
        }

        @Bean
        SessionFactory sessionFactory(DataSource dataSource) throws ClassNotFoundException {
            Properties properties = new Properties();
            properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            return new LocalSessionFactoryBuilder(dataSource)
                    .addAnnotatedClass(Class.forName("com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplication"))
                    .addProperties(properties)
                    .buildSessionFactory();
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }

        @Bean
        MessageHelperBean messageHelperBean() {
            ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
            messages.setBasenames("com/talrarex/i18n/messages", "messages");
            messages.setDefaultEncoding("UTF-8");
            MessageHelperBean messageHelperBean = new MessageHelperBean();
            messageHelperBean.setMessageSource(messages);
            return messageHelperBean;
        }
    }
}
