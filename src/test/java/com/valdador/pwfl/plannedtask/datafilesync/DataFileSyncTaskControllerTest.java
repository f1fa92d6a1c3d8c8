/*
 * Starts a Spring context from DataFileSyncTaskTest's configuration plus the controller, the cache
 * factory and AuthorizationHelper, upgrades the database schema, and drives
 * DataFileSyncTaskController through standalone MockMvc with a session that names the admin user.
 * The test adds two configurations, searches them, renames the first and deletes the second, then
 * checks that a request without that session gets 403. In finally it deletes every configuration
 * whose name starts with dfs-ctl, so a failed run leaves nothing for the next one.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.web.controller.api.plannedtask.datafilesync.DataFileSyncTaskController;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The administration of data file synchronisation configurations (/dataFileSync) for the seeded
 * administrator (PostgreSQL on localhost, db pwfl, his right "system" in full): two configurations
 * added, one found by a part of its name, renamed and deleted; without a signed-in user the list is
 * refused with 403.
 */
class DataFileSyncTaskControllerTest {

    @Configuration
    @Import({DataFileSyncTaskTest.Config.class, GuavaCacheFactory.class, DataFileSyncTaskController.class, AuthorizationHelper.class})
    static class Config {
    }

    @Test
    void administratorManagesConfigurationsOthersAreRefused() throws Exception {
        // The ids in the order they were added: index 0 is Orders and index 1 is Invoices.
        List<Long> added = new ArrayList<>();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            // The context's data source is bound before the upgrade, which runs against it.
            DataSourceFactory.bindDataSource(context.getBean(DataSource.class));
            // the schema and the seeded administrator with his rights, as the start upgrades them (PostgreSQL's scripts)
            Properties sharkConf = new Properties();
            sharkConf.setProperty("DatabaseManager.DB.sharkdb.dbName", "postgres");
            SystemUpgrader.setSharkConf(sharkConf);
            new SystemUpgrader().upgrade();
            // The controller comes from the context, so its dependencies are wired; the default
            // request makes every request accept JSON.
            MockMvc mvc = MockMvcBuilders.standaloneSetup(context.getBean(DataFileSyncTaskController.class))
                    .defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
            MockHttpSession admin = new MockHttpSession();
            // The signed-in user is given only by this session attribute; requests sent without
            // this session count as anonymous.
            admin.setAttribute("username", "admin");
            ObjectMapper json = new ObjectMapper();
            try {
                for (String name : List.of("dfs-ctl Orders", "dfs-ctl Invoices")) {
                    String body = mvc.perform(post("/dataFileSync/configuration").session(admin).contentType(MediaType.APPLICATION_JSON)
                                    .content("{\"name\": \"" + name + "\", \"tableName\": \"dfs_ctl\", \"criteria\": [\"code\"],"
                                            + " \"columns\": [{\"name\": \"code\", \"type\": \"STRING\"}]}"))
                            .andExpect(status().isOk())
                            .andReturn().getResponse().getContentAsString();
                    // The new configuration's id is read from the JSON response as a long.
                    added.add(json.readTree(body).get("id").asLong());
                }
                // The query "DFS-CTL" matches both names despite its different case, so the search
                // ignores case.
                mvc.perform(get("/dataFileSync/configuration").session(admin).param("query", "DFS-CTL"))
                        .andExpect(jsonPath("$.total").value(2));
                // "ctl ord" appears in "dfs-ctl Orders", ignoring case, but not in "dfs-ctl
                // Invoices", so exactly the first added configuration is found.
                mvc.perform(get("/dataFileSync/configuration").session(admin).param("query", "ctl ord"))
                        .andExpect(jsonPath("$.total").value(1))
                        .andExpect(jsonPath("$.data[0].id").value(added.get(0)));

                // A POST to the id's path replaces the configuration, and the response carries the
                // new name.
                mvc.perform(post("/dataFileSync/configuration/" + added.get(0)).session(admin).contentType(MediaType.APPLICATION_JSON)
                                .content("{\"name\": \"dfs-ctl Orders 2024\", \"tableName\": \"dfs_ctl\", \"criteria\": [\"code\"],"
                                        + " \"columns\": [{\"name\": \"code\", \"type\": \"STRING\"}]}"))
                        .andExpect(jsonPath("$.name").value("dfs-ctl Orders 2024"));
                mvc.perform(delete("/dataFileSync/configuration/" + added.get(1)).session(admin))
                        .andExpect(jsonPath("$.success").value(true));
                // After the delete, only the renamed configuration still matches the prefix.
                mvc.perform(get("/dataFileSync/configuration").session(admin).param("query", "dfs-ctl"))
                        .andExpect(jsonPath("$.total").value(1))
                        .andExpect(jsonPath("$.data[0].name").value("dfs-ctl Orders 2024"));

                mvc.perform(get("/dataFileSync/configuration")).andExpect(status().isForbidden());
            } finally {
                // Configurations are removed by name prefix rather than by the recorded ids, so
                // leftovers from earlier failed runs are also deleted.
                DataFileSyncConfigurationService service = context.getBean(DataFileSyncConfigurationService.class);
                service.findAll().stream()
                        .filter(configuration -> configuration.getName().startsWith("dfs-ctl"))
                        .forEach(configuration -> service.deleteConfiguration(configuration.getId()));
            }
        }
    }
}
