/*
 * Runs a Spring test context holding the gadget registry, the descriptor parser, the property and
 * definition factories and five system gadget generators, with message bundles for the gadget
 * names. One test generates the last activity gadget and reads its English name, URL and two
 * property values back from the registry. Another parses each system descriptor under
 * dashboard/gadget on the class path, validates it and builds a definition from it. The last test
 * shows the validator's error codes, in order, for a descriptor that lacks url and repeats a
 * property name.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXml;
import com.valdador.plugin.dashboard.gadget.xml.GadgetXmlValidator;
import com.valdador.pwfl.dashboard.internal.gadget.dashboardList.DashboardListGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.introduction.IntroductionGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.lastActivity.LastActivityGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.MostUsedGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.userActivity.UserActivityGadgetGenerator;
import com.valdador.pwfl.dashboard.internal.gadget.xml.JaxbGadgetDefinitionParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;

/**
 * The system gadgets as the program builds them: the generators read the gadget descriptors of
 * dashboard/gadget/*.xml and the registry holds the definitions the dashboards are made of.
 */
@SpringJUnitConfig(SystemGadgetsTest.Config.class)
class SystemGadgetsTest {

    /**
     * Imports the beans under test directly instead of scanning packages; the message source is
     * the only bean defined here.
     */
    @Configuration
    @Import({GadgetDefinitionRegistry.class, JaxbGadgetDefinitionParser.class, DefaultGadgetPropertyFactory.class,
            SystemGadgetDefinitionFactory.class, IntroductionGadgetGenerator.class, UserActivityGadgetGenerator.class,
            LastActivityGadgetGenerator.class, MostUsedGadgetGenerator.class, DashboardListGadgetGenerator.class})
    static class Config {
        @Bean
        ResourceBundleMessageSource messageSource() {
            ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
            // Two base names are given, and ResourceBundleMessageSource looks a code up in them in
            // the order given.
            messageSource.setBasenames("com.talrarex.i18n.messages", "messages");
            return messageSource;
        }
    }

    @Autowired
    private GadgetDefinitionRegistry registry;
    @Autowired
    private LastActivityGadgetGenerator lastActivityGadgetGenerator;
    @Autowired
    private SystemGadgetDefinitionFactory factory;
    @Autowired
    private JaxbGadgetDefinitionParser parser;

    @Test
    void generatedGadgetCarriesItsDescriptorsPropertiesNameAndUrl() {
        // The thread's locale is set before generating, so names looked up in the bundles come out
        // in English.
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        registry.register(lastActivityGadgetGenerator.generate());

        GadgetDefinition definition = registry.getByGadgetKey("com.valdador.dashboard:last-activity").orElseThrow();
        assertEquals("Last activity", definition.getName());
        assertEquals("/dashboard/gadget/lastActivity", definition.getUrl().getPath());
        // Collectors.toMap throws on a repeated name and on a null value, so this also shows that
        // the names are distinct and that every property has a value.
        Map<String, Object> values = Arrays.stream(definition.getProperties())
                .collect(Collectors.toMap(Property::getName, Property::getValue));
        // A size of 2 means pageSize and periodDays are the only properties.
        assertEquals(2, values.size());
        assertEquals(5, ((Number) values.get("pageSize")).intValue());
        assertEquals(7, ((Number) values.get("periodDays")).intValue());
        // A system gadget belongs to no plugin.
        assertNull(definition.getPlugin());
    }

    @Test
    void everySystemGadgetDescriptorIsValid() throws Exception {
        // Of these eight descriptors, favourites, views and tile have no generator imported into
        // the context, so for them only parsing, validation and the factory run.
        for (String name : new String[] {"introduction", "userActivity", "dashboardList", "lastActivity", "mostUsed",
                "favourites", "views", "tile"}) {
            GadgetXml xml = parser.parse(null, new ClassPathResource("dashboard/gadget/" + name + ".xml"));
            Errors errors = new BeanPropertyBindingResult(xml, "gadget");
            new GadgetXmlValidator().validate(xml, errors);
            // The failure text names the descriptor and lists its errors, so a failing file is
            // easy to spot.
            assertTrue(!errors.hasErrors(), name + ": " + errors.getAllErrors());
            // create is called only so that a descriptor it cannot build fails the test; its
            // result is not checked.
            factory.create("test:" + name, xml);
        }
    }

    @Test
    void descriptorWithoutUrlAndWithAPropertyTwiceIsRejected(@TempDir Path dir) throws Exception {
        // Two property elements both named a, and no url element.
        Path file = Files.writeString(dir.resolve("gadget.xml"), "<gadget><name>n</name><configuration><properties>"
                + "<property name=\"a\"/><property name=\"a\" type=\"number\"/></properties></configuration></gadget>");
        GadgetXml xml = parser.parse(null, new FileSystemResource(file));
        Errors errors = new BeanPropertyBindingResult(xml, "gadget");
        new GadgetXmlValidator().validate(xml, errors);

        // The codes are compared as an ordered list, url first and then the duplicated name, so
        // the test fixes the order in which the validator reports them.
        assertEquals(Arrays.asList("gadget.url.required", "gadget.property.name.duplicated"),
                errors.getAllErrors().stream().map(error -> error.getCode()).collect(Collectors.toList()));
    }
}
