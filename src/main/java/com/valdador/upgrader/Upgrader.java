/*
 * Applies versioned SQL changes to one project's database. A caller configures it through Builder,
 * may relax the version requirement, then calls upgrade. That method ensures the tracking table
 * exists, loads the change ids already recorded for the project, reads the change file and runs
 * each change not yet recorded. Each change gets a fresh connection, and its SQL and tracking row
 * share one transaction. The tracking table, keyed by project and change id, is the only state
 * kept between runs, so a later run picks up after the last committed change.
 */
package com.valdador.upgrader;

import com.valdador.plugin.framework.util.XmlUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.w3c.dom.Element;

/**
 * Brings the database tables of a project (e.g. a plugin) up to date: runs, in file order, the
 * changes of its change file that the table pm_project_upgrades does not list for the project yet,
 * each in its own transaction, and records each one run. Change file:
 * <pre>
 * &lt;changes&gt;
 *     &lt;change id="1"&gt;CREATE TABLE ...;&lt;/change&gt;
 * &lt;/changes&gt;
 * </pre>
 */
@Slf4j
public class Upgrader {

    private static final String UPGRADES_TABLE = "pm_project_upgrades";

    private final DataSource dataSource;
    private final String project;
    private final String changeFile;
    private final ResourceLoader resourceLoader;
    private boolean requiredDbVersion = true;

    private Upgrader(Builder builder) {
        this.dataSource = builder.dataSource;
        this.project = builder.project;
        this.changeFile = builder.changeFile;
        this.resourceLoader = builder.resourceLoader;
    }

    public static Builder create() {
        return new Builder();
    }

    /**
     * Whether the project's database must already have a version (a change run before); when so
     * and it has none, {@link #upgrade()} fails without running anything. Set by default.
     */
    public void setRequiredDbVersion(boolean requiredDbVersion) {
        this.requiredDbVersion = requiredDbVersion;
    }

    public void upgrade() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // IF NOT EXISTS lets the first call create the table and leaves it untouched on later
        // calls. The composite key allows each change id once per project.
        jdbc.execute("CREATE TABLE IF NOT EXISTS " + UPGRADES_TABLE + " (project VARCHAR(255) NOT NULL, change_id VARCHAR(255) NOT NULL,"
                + " applied TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (project, change_id))");
        // Read once before the loop. Ids compare as exact strings, so "1" and "01" count as
        // different changes.
        Set<String> applied = new HashSet<>(jdbc.queryForList("SELECT change_id FROM " + UPGRADES_TABLE + " WHERE project = ?", String.class, project));
        // With the requirement on, a project with no recorded change, including one whose tracking
        // table was only just created, stops here before the change file is read.
        if (requiredDbVersion && applied.isEmpty()) {
            throw new IllegalStateException("The database has no version of project " + project);
        }

        int run = 0;
        List<Element> changes = readChanges();
        for (Element change : changes) {
            String id = change.getAttribute("id");
            // Recorded ids are skipped, so calling upgrade again after a full run executes
            // nothing. Ids in the table but not in the file are ignored.
            if (applied.contains(id)) {
                continue;
            }
            log.info("Upgrading database of project {}: change {}", project, id);
            try (Connection connection = dataSource.getConnection()) {
                // Turning auto-commit off lets the tracking row commit only together with the
                // script's statements. A failure rolls back what is uncommitted, leaving the
                // change unrecorded so the next run tries it again.
                connection.setAutoCommit(false);
                try {
                    // ScriptUtils splits the change text into statements at its default ";"
                    // separator.
                    ScriptUtils.executeSqlScript(connection, new ByteArrayResource(change.getTextContent().getBytes(StandardCharsets.UTF_8)));
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + UPGRADES_TABLE + " (project, change_id) VALUES (?, ?)")) {
                        insert.setString(1, project);
                        insert.setString(2, id);
                        insert.executeUpdate();
                    }
                    connection.commit();
                } catch (Exception e) {
                    connection.rollback();
                    // Rethrowing stops the loop, so later changes are not attempted and earlier
                    // ones stay committed.
                    throw new IllegalStateException("Database change " + id + " of project " + project + " failed", e);
                }
            } catch (SQLException e) {
                // Catches SQLExceptions from getConnection, setAutoCommit, rollback or closing the
                // connection. Failures in the script or the insert were already wrapped above.
                throw new IllegalStateException("No database connection for project " + project, e);
            }
            run++;
        }
        // run counts only the changes executed in this call; for example, 5 changes in the file
        // with 3 already recorded gives 2 of 5.
        log.info("Database of project {} up to date ({} of {} changes run now)", project, run, changes.size());
    }

    private List<Element> readChanges() {
        // The ResourceLoader resolves changeFile, so a prefix such as classpath: decides where it
        // is read from.
        Resource resource = resourceLoader.getResource(changeFile);
        try (InputStream in = resource.getInputStream()) {
            Element root = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().parse(in).getDocumentElement();
            // The order of this list is the order the changes run in.
            return XmlUtils.getChildElements("change", root);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read change file " + changeFile + " of project " + project, e);
        }
    }

    /**
     * build passes the values on without checks, so a missing data source or resource loader only
     * fails once upgrade runs.
     */
    public static class Builder {

        private DataSource dataSource;
        private String project;
        private String changeFile;
        private ResourceLoader resourceLoader;

        public Builder dataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder project(String project) {
            this.project = project;
            return this;
        }

        public Builder changeFile(String changeFile) {
            this.changeFile = changeFile;
            return this;
        }

        public Builder resourceLoader(ResourceLoader resourceLoader) {
            this.resourceLoader = resourceLoader;
            return this;
        }

        public Upgrader build() {
            return new Upgrader(this);
        }
    }
}
