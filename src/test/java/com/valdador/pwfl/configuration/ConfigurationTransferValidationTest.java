/*
 * Puts a static application context with a MessageHelperBean into SpringContext, then builds a
 * ConfigurationExportServiceImpl and sets its validator by reflection. In one test a user belongs
 * to a group missing from the group list, and validConfig is expected to throw with the message
 * code; a direct run of the validator confirms this. In the other test the group is added, and the
 * same config must come back with a successful result. The context is cleared after each test.
 */
package com.valdador.pwfl.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.context.support.StaticMessageSource;

/**
 * The export check of the configuration transfer (POST /system/configuration/transfer/export goes
 * through ConfigurationExportService.validConfig): a user whose group is not in the chosen tree
 * stops the export with the validator's message; with the group chosen too it passes.
 */
class ConfigurationTransferValidationTest {

    private ConfigurationExportServiceImpl exportService;

    @BeforeEach
    void setUp() throws Exception {
        StaticMessageSource messages = new StaticMessageSource();
        messages.setUseCodeAsDefaultMessage(true);
        StaticApplicationContext context = new StaticApplicationContext();
        // registerSingleton creates the bean, and getBean returns that same instance so its
        // message source can be set.
        context.registerSingleton("messageHelperBean", MessageHelperBean.class);
        context.getBean(MessageHelperBean.class).setMessageSource(messages);
        // The setter is called on a throwaway instance, yet the context must still be found by
        // later lookups, so it outlives that instance; tearDown resets it.
        new SpringContext().setApplicationContext(context);

        exportService = new ConfigurationExportServiceImpl();
        // The validator field is declared on the implementation class and is set directly, since
        // nothing injects it here.
        Field validator = ConfigurationExportServiceImpl.class.getDeclaredField("validator");
        validator.setAccessible(true);
        validator.set(exportService, new ConfigurationExportValidator());
    }

    @AfterEach
    void tearDown() {
        // Removes the context so later tests do not see this message helper.
        new SpringContext().setApplicationContext(null);
    }

    @Test
    void userInAGroupMissingFromTheTreeStopsTheExport() {
        ConfigurationDtoRoot config = configWithUserInGroup("kadry");
        // The group list holds only ksiegowosc, while jan belongs to kadry.
        config.getGroups().setList(List.of(new ConfigurationDtoGroup("ksiegowosc")));

        ConfigurationTransferValidationException e = assertThrows(ConfigurationTransferValidationException.class,
                () -> exportService.validConfig(config));

        // The exception message is the bare code, because the message source returns codes.
        assertEquals("CONFIG_TRANSFER_VALIDATOR_USERS_GROUP_NOT_EXIST", e.getMessage());
        // A fresh validator run on the same config must report exactly one error of this type.
        List<ConfigurationElementTransferValidatorResult> errors = new ConfigurationExportValidator().validate(config).getErrors();
        assertEquals(1, errors.size());
        assertEquals(ConfigurationTransferValidationErrorType.USERS_GROUP_NOT_EXIST, errors.get(0).getErrorType());
    }

    @Test
    void userWhoseGroupIsChosenPasses() {
        ConfigurationDtoRoot config = configWithUserInGroup("kadry");
        ConfigurationDtoGroup group = new ConfigurationDtoGroup("kadry");
        // The chosen group has a description that the user's group reference lacks, so the match
        // cannot depend on the description.
        group.setDescription("Dział kadr");
        config.getGroups().setList(List.of(group));

        // A valid config is returned as given, compared with equals.
        assertEquals(config, exportService.validConfig(config));
        ConfigurationTransferValidationResult result = new ConfigurationExportValidator().validate(config);
        assertTrue(result.success());
    }

    /**
     * Makes a root with one user, jan, whose group list names groupName; the root's groups section
     * is left as constructed, and each test fills it.
     */
    private static ConfigurationDtoRoot configWithUserInGroup(String groupName) {
        ConfigurationDtoRoot config = new ConfigurationDtoRoot();
        ConfigurationDtoUser user = new ConfigurationDtoUser("jan");
        user.getUserGroups().setList(List.of(new ConfigurationDtoGroup(groupName)));
        config.getUsers().setList(List.of(user));
        return config;
    }
}
