package com.valdador.pwfl.administration.substitution;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.SpringContext;

import jakarta.servlet.ServletContextEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.Context;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;

/**
 * The substitution search in the program as the listener starts it (PostgreSQL on localhost, db pwfl): with
 * "only active" a substitution finishing later today is listed. The row made for the test is removed.
 */
class SubstitutionSearchHelperTest {

    @TempDir
    Path homeParent;

    @Test
    void onlyActiveListsASubstitutionFinishingToday() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();

        listener.contextInitialized(event);
        JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
        // from today's midnight until 23:59 today, the administrator for himself
        long today = new LocalDate().toDateTimeAtStartOfDay().getMillis();
        Long substitution = jdbc.queryForObject("INSERT INTO pm_substitutions (id, substitute, substituted, lstartdate, lfinishdate)"
                + " VALUES (nextval('pm_substitutions_id_seq'), 1, 1, ?, ?) RETURNING id", Long.class, today, today + (23 * 60 + 59) * 60_000L);
        try {
            SubstitutionFormDto form = SubstitutionFormDto.builder().isSearch(true).build();
            assertTrue(SpringContext.getBean(SubstitutionSearchHelper.class)
                    .findSubstitutions("admin", "ALL", form, 0, 1000, "id", SortDirection.DESC, true).getData().stream()
                    .anyMatch(dto -> substitution.equals(dto.getId())));
        } finally {
            jdbc.update("DELETE FROM pm_substitutions WHERE id = ?", substitution);
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }
}
