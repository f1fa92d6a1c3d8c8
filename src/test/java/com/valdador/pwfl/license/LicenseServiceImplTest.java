/*
 * Gives LicenseServiceImpl a feature licence made of a few plain bytes and checks that loading it
 * throws LicenseInvalidException and that afterwards no feature or plugin is reported, while
 * checkFeature throws as well.
 */
package com.valdador.pwfl.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.plugin.framework.license.PluginLicenseServiceImpl;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;

/**
 * The licence checks stay in force: a licence file this build cannot read grants nothing.
 */
class LicenseServiceImplTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own service and
     * cache; the fourth constructor argument is passed as null.
     */
    private final LicenseServiceImpl service = new LicenseServiceImpl(new GuavaCacheFactory(), new LicenseDecrypter(),
            new PluginLicenseServiceImpl(), null);

    @Test
    void unreadableFeatureLicenceIsRejectedAndGrantsNothing() {
        // The whole file is the nine bytes of "feature-x", which LicenseDecrypter does not accept
        // as a licence.
        ByteArrayResource file = new ByteArrayResource("feature-x".getBytes(StandardCharsets.UTF_8));

        assertThrows(LicenseInvalidException.class, () -> service.loadFeatureLicense(file));
        // These checks run after the failed load, so a rejected file must not leave a feature
        // behind.
        assertFalse(service.hasFeature("feature-x"));
        assertThrows(LicenseInvalidException.class, () -> service.checkFeature("feature-x"));
        assertFalse(service.hasPlugin("some.plugin"));
    }
}
