/*
 * Runs Upgrader against a PostgreSQL database with a change file in a temporary directory,
 * resolved by a FileSystemResourceLoader from its file URI. Runs record executed change ids in
 * pm_project_upgrades under the project name. cleanUp drops the test table and deletes this
 * project's records after each test, so every test starts with no recorded changes. The helper
 * turns off the required database version check; the last assertion builds an upgrader with the
 * check left as built and expects it to refuse.
 */
package com.valdador.upgrader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The database upgrade of a plugin (module "upgrader"), PostgreSQL on localhost, db pwfl: each change
 * of the change file runs once, in order; a failing change is rolled back and stops the upgrade.
 */
class UpgraderTest {

    private static final String PROJECT = "upgrader-test-project";

    /**
     * JUnit makes a new instance per test, so the constructor configures a fresh data source each
     * time.
     */
    private final PGSimpleDataSource dataSource = new PGSimpleDataSource();
    private final JdbcTemplate jdbc;

    UpgraderTest() {
        dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
        dataSource.setUser("pwfl");
        dataSource.setPassword("pwfl");
        jdbc = new JdbcTemplate(dataSource);
    }

    @AfterEach
    void cleanUp() {
        jdbc.execute("DROP TABLE IF EXISTS upgrader_test_items");
        // Deletes only rows of this project, leaving other projects' upgrade records intact.
        jdbc.update("DELETE FROM pm_project_upgrades WHERE project = ?", PROJECT);
    }

    private Upgrader upgrader(Path changeFile) {
        Upgrader upgrader = Upgrader.create().dataSource(dataSource).project(PROJECT)
                .changeFile(changeFile.toUri().toString()).resourceLoader(new FileSystemResourceLoader()).build();
        // Turned off because a project's first run has no recorded changes yet.
        upgrader.setRequiredDbVersion(false);
        return upgrader;
    }

    @Test
    void runsEachChangeOnceAndOnlyTheNewOnesLater(@TempDir Path dir) throws Exception {
        Path changes = dir.resolve("changes.xml");
        Files.writeString(changes, "<changes>"
                + "<change id=\"1\">CREATE TABLE upgrader_test_items (id INT PRIMARY KEY, name VARCHAR(20));</change>"
                + "<change id=\"2\">INSERT INTO upgrader_test_items VALUES (1, 'one');</change>"
                + "</changes>");
        upgrader(changes).upgrade();
        // The second run must execute nothing: change 1 would fail on the existing table and
        // change 2 on the duplicate primary key 1.
        upgrader(changes).upgrade();

        Files.writeString(changes, "<changes>"
                + "<change id=\"1\">CREATE TABLE upgrader_test_items (id INT PRIMARY KEY, name VARCHAR(20));</change>"
                + "<change id=\"2\">INSERT INTO upgrader_test_items VALUES (1, 'one');</change>"
                + "<change id=\"3\">INSERT INTO upgrader_test_items VALUES (2, 'two');</change>"
                + "</changes>");
        // Only change 3 is new, adding row 2 "two".
        upgrader(changes).upgrade();

        assertEquals(List.of("one", "two"), jdbc.queryForList("SELECT name FROM upgrader_test_items ORDER BY id", String.class));
        assertEquals(List.of("1", "2", "3"),
                jdbc.queryForList("SELECT change_id FROM pm_project_upgrades WHERE project = ? ORDER BY change_id", String.class, PROJECT));
    }

    @Test
    void aFailingChangeIsRolledBackAndNotRecorded(@TempDir Path dir) throws Exception {
        Path changes = dir.resolve("changes.xml");
        // Change 2 inserts id 1 twice, and the second insert breaks the primary key.
        Files.writeString(changes, "<changes>"
                + "<change id=\"1\">CREATE TABLE upgrader_test_items (id INT PRIMARY KEY);</change>"
                + "<change id=\"2\">INSERT INTO upgrader_test_items VALUES (1); INSERT INTO upgrader_test_items VALUES (1);</change>"
                + "</changes>");

        assertThrows(IllegalStateException.class, () -> upgrader(changes).upgrade());

        // The first insert of change 2 was rolled back with it, while change 1 stays applied and
        // recorded.
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM upgrader_test_items", Integer.class));
        assertEquals(List.of("1"),
                jdbc.queryForList("SELECT change_id FROM pm_project_upgrades WHERE project = ?", String.class, PROJECT));
        // the database of a project without any change run has no version
        Upgrader strict = Upgrader.create().dataSource(dataSource).project("upgrader-test-none")
                .changeFile(changes.toUri().toString()).resourceLoader(new FileSystemResourceLoader()).build();
        assertThrows(IllegalStateException.class, strict::upgrade);
    }
}
