/*
 * Writes two translation files into a temporary bundle directory before each test, points I18Nxpdl
 * at that directory and reloads, so every test starts from the files just written. The keys come
 * from XpdlKey for one package and process, one of them also for an activity; the pl file holds
 * both keys, the en file only the process key. Each test reads through new I18Nxpdl instances per
 * locale.
 */
package com.talrarex.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.parser.wrapper.XpdlKey;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Process-definition translations: I18Nxpdl reads xpdl_LANG.properties from the bundle directory
 * given at start, by the keys XpdlKey builds; a missing key falls back, and refresh() reloads
 * changed files.
 */
class I18NxpdlTest {

    @TempDir
    Path bundleDir;

    /**
     * Built by the same chain that the files are filled from, so a lookup hits only if both sides
     * build the key identically.
     */
    private final String processKey = XpdlKey.forPackage("pkg").forProcess("invoice").getKey();
    private final String activityKey = XpdlKey.forPackage("pkg").forProcess("invoice").forActivity("approve").getKey();

    @BeforeEach
    void bundle() throws Exception {
        Properties pl = new Properties();
        pl.setProperty(processKey, "Faktura");
        pl.setProperty(activityKey, "Akceptacja");
        write("xpdl_pl.properties", pl);
        Properties en = new Properties();
        en.setProperty(processKey, "Invoice");
        write("xpdl_en.properties", en);
        // The reload follows, so texts loaded from a previous test's files are not served.
        I18Nxpdl.initialize(bundleDir.toString());
        AbstractI18N.refresh();
    }

    @Test
    void translatesByKeyInTheGivenLanguage() {
        assertEquals("Faktura", new I18Nxpdl(new Locale("pl")).getString(processKey));
        assertEquals("Invoice", new I18Nxpdl(new Locale("en")).getString(processKey));
        // This key exists only in the pl file.
        assertEquals("Akceptacja", new I18Nxpdl(new Locale("pl")).getString(activityKey));
    }

    @Test
    void missingKeyFallsBack() {
        I18Nxpdl en = new I18Nxpdl(new Locale("en"));
        // A data-field key that neither file holds.
        String missing = XpdlKey.forPackage("pkg").forProcess("invoice").forDataField("amount").getKey();

        // For an absent key, both plain lookups return the key text itself.
        assertEquals(missing, en.getString(missing));
        assertEquals(missing, en.getStringSilent(missing));
        assertEquals("Amount", en.getStringWithDefault(missing, "Amount"));
        // The second key is tried before the literal default: missing → processKey → "Invoice", so
        // "Amount" is not used.
        assertEquals("Invoice", en.getStringWithDefault(missing, processKey, "Amount"));
        assertEquals("Invoice", en.getString(missing, processKey));
    }

    @Test
    void refreshReloadsChangedFiles() throws Exception {
        // This first read loads the old en value.
        assertEquals("Invoice", new I18Nxpdl(new Locale("en")).getString(processKey));
        Properties en = new Properties();
        en.setProperty(processKey, "Sales invoice");
        write("xpdl_en.properties", en);

        // The next read sees the rewritten file only after this reload.
        AbstractI18N.refresh();

        assertEquals("Sales invoice", new I18Nxpdl(new Locale("en")).getString(processKey));
    }

    private void write(String file, Properties properties) throws Exception {
        try (Writer writer = Files.newBufferedWriter(bundleDir.resolve(file), StandardCharsets.ISO_8859_1)) {
            properties.store(writer, null);
        }
    }
}
