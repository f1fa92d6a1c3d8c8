/*
 * Reads configuration JSON with a Jackson mapper and runs the import service's
 * removeUnnecessaryElements on it, checking which document-class rights survive and which warnings
 * come back. A second test builds a configuration tree in code, writes it with Gson, and reads it
 * back with the same mapper. It checks that users, positions, dashboards and scheduled tasks keep
 * their values and selection flags. The import service is made with new, and its message helper is
 * set by reflection.
 */
package com.valdador.pwfl.configuration;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.GsonBuilder;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * The "clean" step of the configuration transfer (POST /system/configuration/transfer/clean):
 * a configuration read the way the controller reads its body is pruned of entries that refer to
 * users missing from it, and an exported tree (written with Gson, as the controller answers) reads
 * back unchanged.
 */
class ConfigurationTransferCleanTest {

    /**
     * Built with Jackson2ObjectMapperBuilder defaults, which among other things ignore unknown
     * properties instead of failing on them.
     */
    private final ObjectMapper requestMapper = Jackson2ObjectMapperBuilder.json().build();
    /**
     * A new service is created before each test.
     */
    private ConfigurationImportServiceImpl importService;

    @BeforeEach
    void setUp() throws Exception {
        StaticMessageSource messages = new StaticMessageSource();
        // Codes come back as their own messages, so each warning reads as the code, then ": " and
        // the name.
        messages.setUseCodeAsDefaultMessage(true);
        MessageHelperBean messageHelper = new MessageHelperBean();
        messageHelper.setMessageSource(messages);
        importService = new ConfigurationImportServiceImpl();
        // The field is declared on ConfigurationTransferServiceBase, so it is looked up there and
        // not on the implementation class; setAccessible lets the write happen whatever the
        // field's visibility.
        Field field = ConfigurationTransferServiceBase.class.getDeclaredField("messageHelper");
        field.setAccessible(true);
        field.set(importService, messageHelper);
    }

    @Test
    void removesRightsOfUsersMissingFromTheConfigurationAndWarns() throws Exception {
        // Only user jan and group kadry are in the tree; the rights name jan (present user), kadry
        // (present group), ghost (absent user) and ksiegowosc (absent group).
        String body = "{"
                + "\"users\":{\"list\":[{\"userName\":\"jan\",\"metadata\":{\"selected\":true}}]},"
                + "\"groups\":{\"list\":[{\"name\":\"kadry\"}]},"
                + "\"archive\":{\"docClasses\":{\"list\":[{\"name\":\"Faktury\",\"rights\":{\"list\":["
                + "{\"resourceId\":\"jan\",\"group\":false,\"level\":\"system.archive.docclasses.Faktury.read\"},"
                + "{\"resourceId\":\"kadry\",\"group\":true,\"level\":\"system.archive.docclasses.Faktury.read\"},"
                + "{\"resourceId\":\"ghost\",\"group\":false,\"level\":\"system.archive.docclasses.Faktury.read\"},"
                + "{\"resourceId\":\"ksiegowosc\",\"group\":true,\"level\":\"system.archive.docclasses.Faktury.read\"}]}}]}}"
                + "}";
        ConfigurationDtoRoot config = requestMapper.readValue(body, ConfigurationDtoRoot.class);

        // The config is pruned in place, and the returned list holds one warning for each removed
        // entry.
        List<String> warnings = importService.removeUnnecessaryElements(config);

        ConfigurationDtoDocumentClass docClass = config.getArchive().getDocClasses().getList().get(0);
        // contains checks size and order, so the two kept rights stay in their input order.
        assertThat(docClass.getRights().getList().stream().map(ConfigurationDtoRight::getResourceId).collect(Collectors.toList()),
                contains("jan", "kadry"));
        // Users and groups have separate warning codes, each followed by the removed resource id.
        assertThat(warnings, hasItem("CONFIG_TRANSFER_Usunieto_uprawnienia_do_klas_dok_uzytkownik: ghost"));
        assertThat(warnings, hasItem("CONFIG_TRANSFER_Usunieto_uprawnienia_do_klas_dok_grupa: ksiegowosc"));
        // Kept rights add no warnings.
        assertEquals(2, warnings.size());
    }

    @Test
    void exportedTreeReadsBackAsTheSameConfiguration() throws Exception {
        // The root's sections already exist after construction, so their lists can be set
        // directly.
        ConfigurationDtoRoot exported = new ConfigurationDtoRoot();
        ConfigurationDtoUser user = new ConfigurationDtoUser("jan");
        user.setEmail("jan@example.com");
        user.getMetadata().setCanBeOverride(true);
        ConfigurationDtoUser other = new ConfigurationDtoUser("ewa");
        // ewa is explicitly unselected, while jan's selected flag is left as constructed and must
        // come back as selected.
        other.getMetadata().setSelected(false);
        exported.getUsers().setList(List.of(user, other));
        ConfigurationDtoPosition position = new ConfigurationDtoPosition("KIER", "Kierownik");
        // The higher position is nested inside the position and is written out in full, not as a
        // reference.
        position.setHigherPosition(new ConfigurationDtoPosition("DYR", "Dyrektor"));
        exported.getStructure().getPositions().setList(List.of(position));
        // 1_700_000_000_000 ms has no millisecond part (it is a whole 1_700_000_000 seconds), and
        // the test expects the same instant back after Gson writes it and Jackson reads it.
        Date created = new Date(1_700_000_000_000L);
        // The final true comes back as isHideCopyButton below.
        exported.getDashboards().setList(List.of(new ConfigurationDtoDashboard("Start ( jan )", "Start", "jan", created,
                null, List.of(), List.of(), List.of(), "ST", "blue", true)));
        ConfigurationDtoScheduledTaskCategory category = new ConfigurationDtoScheduledTaskCategory("Archiwum");
        ConfigurationDtoScheduledTask task = new ConfigurationDtoScheduledTask("Indeksowanie");
        task.setFirstRun(created);
        task.setRunOnce(true);
        category.setList(List.of(task));
        exported.getScheduledTasks().setList(List.of(category));

        // Gson with HTML escaping off writes the tree, and the Jackson mapper must read that
        // output back.
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(exported);
        ConfigurationDtoRoot imported = requestMapper.readValue(json, ConfigurationDtoRoot.class);

        List<ConfigurationDtoUser> selectedUsers = imported.getUsers().getOnlySelectedElements();
        assertEquals(1, selectedUsers.size());
        assertEquals("jan@example.com", selectedUsers.get(0).getEmail());
        assertTrue(selectedUsers.get(0).getMetadata().isCanBeOverride());
        assertFalse(imported.getUsers().getList().get(1).getMetadata().isSelected());
        ConfigurationDtoPosition readPosition = imported.getStructure().getPositions().getList().get(0);
        assertEquals("DYR", readPosition.getHigherPosition().getSymbol());
        // The display value is derived as name, then the symbol in parentheses: "Kierownik
        // (KIER)".
        assertEquals("Kierownik (KIER)", readPosition.getMetadata().getDisplayValue());
        // The root lists the names of the selected users, here only jan.
        assertEquals(List.of("jan"), imported.getSelectedUsers());
        ConfigurationDtoDashboard readDashboard = imported.getDashboards().getList().get(0);
        assertEquals(created, readDashboard.getCreationDate());
        assertTrue(readDashboard.isHideCopyButton());
        // The task's default selection state must also count as selected for it to appear here.
        ConfigurationDtoScheduledTask readTask = imported.getScheduledTasks().getList().get(0).getOnlySelectedElements().get(0);
        assertEquals(created, readTask.getFirstRun());
        assertTrue(readTask.isRunOnce());
    }
}
