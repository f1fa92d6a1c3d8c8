package com.valdador.pwfl.i18n.xpdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Translations uploaded with a process package go to the xpdl_LANG.properties files of the
 * supported languages (SUPPORTED_LANGUAGES); without override only missing keys are written, with
 * override the given values win, and the translations are reloaded at once.
 */
class TranslationUtilsTest {

    @TempDir
    Path bundleDir;

    private AnnotationConfigApplicationContext context;

    private final String processKey = XpdlKey.forPackage("pkg").forProcess("invoice").getKey();

    @BeforeEach
    void supportedLanguages() {
        SystemPropertiesBean properties = (SystemPropertiesBean) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SystemPropertiesBean.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "systemProperties";
                    }
                    return args != null && args[0] == DefinedSystemParameter.SUPPORTED_LANGUAGES ? "pl;en" : null;
                });
        context = new AnnotationConfigApplicationContext();
        context.register(SpringContext.class);
        context.registerBean(SystemPropertiesBean.class, () -> properties);
        context.refresh();
        I18Nxpdl.initialize(bundleDir.toString());
    }

    @AfterEach
    void close() {
        context.close();
    }

    @Test
    void writesMissingKeysAndOverridesOnlyWhenAsked() throws Exception {
        Map<Locale, File> files = TranslationUtils.getSupportedTranslationsFiles();
        assertEquals(new File(bundleDir.toFile(), "xpdl_pl.properties"), files.get(new Locale("pl")));
        assertEquals(new File(bundleDir.toFile(), "xpdl_en.properties"), files.get(new Locale("en")));

        TranslationUtils.updateTranslation(false, Map.of(new Locale("pl"), Map.of(processKey, "Faktura")));
        assertEquals("Faktura", new I18Nxpdl(new Locale("pl")).getString(processKey));
        assertTrue(files.get(new Locale("en")).exists());

        TranslationUtils.updateTranslation(false, Map.of(new Locale("pl"), Map.of(processKey, "Rachunek")));
        assertEquals("Faktura", new I18Nxpdl(new Locale("pl")).getString(processKey));

        TranslationUtils.updateTranslation(true, Map.of(new Locale("pl", "PL"), Map.of(processKey, "Rachunek")));
        assertEquals("Rachunek", new I18Nxpdl(new Locale("pl")).getString(processKey));

        LocaleContextHolder.setLocale(new Locale("pl"));
        try {
            assertEquals("Rachunek", PackageTranslationHelper.getProcessName("pkg", "invoice"));
            assertEquals("other", PackageTranslationHelper.getProcessName("pkg", "other"));
        } finally {
            LocaleContextHolder.resetLocaleContext();
        }
    }
}
