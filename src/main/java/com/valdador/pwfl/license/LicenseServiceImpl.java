/*
 * Answers license questions for features, process definitions and plugins. Feature licenses are
 * decrypted from resources into keys and kept in an in-memory map; a key counts as licensed until
 * its handle's remove() is called. Process-definition checks first accept a valid trial license,
 * then fall back to the process IDs of the shared LicenseData from LicenseAccessor, where a lone
 * skip value means all. Plugin questions go straight to the plugin framework's license service.
 */
package com.valdador.pwfl.license;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.log4j.Log4j;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Log4j
@Service("licenseService")
@Provides(LicenseService.class)
public class LicenseServiceImpl implements LicenseService {

    private final CacheFactory cacheFactory;
    private final LicenseDecrypter decrypter;
    private final com.valdador.plugin.framework.license.LicenseService pluginLicenseService;
    private final TrialService trialService;

    /**
     * Keyed by the decrypted key; loading the same key again replaces the earlier handle, and
     * either handle's remove() deletes the shared entry.
     */
    private final ConcurrentMap<String, LicenseFeatureImpl> features = new ConcurrentHashMap<String, LicenseServiceImpl.LicenseFeatureImpl>();

    LicenseServiceImpl(CacheFactory cacheFactory, LicenseDecrypter decrypter,
                       com.valdador.plugin.framework.license.LicenseService pluginLicenseService, TrialService trialService) {
        this.cacheFactory = cacheFactory;
        this.decrypter = decrypter;
        this.pluginLicenseService = pluginLicenseService;
        this.trialService = trialService;
    }

    @Override
    public FeatureLicense loadFeatureLicense(Resource resource) throws Exception {
        // The stream is closed in finally whether or not decryption succeeds; a failure is logged
        // and rethrown, so nothing is added to the map.
        InputStream is = resource.getInputStream();
        try {
            String key = decrypter.decrypt(is);
            LicenseFeatureImpl feature = new LicenseFeatureImpl(key);
            features.put(key, feature);
            return feature;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    public void checkFeature(String featureKey) throws LicenseInvalidException {
        if (!hasFeature(featureKey)) {
            throw new LicenseInvalidException("There is no licence for feature '" + featureKey + "'");
        }
    }

    @Override
    public boolean hasFeature(String featureKey) {
        // A null key makes ConcurrentHashMap throw NullPointerException rather than return false.
        return features.get(featureKey) != null;
    }

    public List<String> getFeatures() {
        // Copy of the keys at call time, so later loads or removals do not change the returned
        // list.
        return new ArrayList<String>(features.keySet());
    }

    /**
     * A valid trial short-circuits to true; otherwise only a list of exactly one skip-value entry
     * means all, e.g. ["0"] gives true but ["0", "P1"] gives false.
     */
    public boolean hasAllProcessDefinitions() {
        TrialLicense trialLicense = trialService.readLicense();
        if (trialLicense.isValid()) {
            return true;
        }

        List<String> licensedProcessIds = LicenseAccessor.getInstance().getProcessesId();
        if (licensedProcessIds.size() != 1) {
            return false;
        }
        return licensedProcessIds.get(0).equals(LicenseData.getSkipValue());
    }

    @Override
    public boolean hasProcessDefinition(String processDefinitionId) {
        if (hasAllProcessDefinitions()) {
            return true;
        }
        // hasAllProcessDefinitions reads the trial license again, so every call goes through the
        // trial service.
        return LicenseAccessor.getInstance().getProcessesId().contains(processDefinitionId);
    }

    public List<String> getProcessDefinitions() {
        // An empty list here means unrestricted, not that nothing is licensed, so callers must use
        // hasAllProcessDefinitions to tell the two apart.
        if (hasAllProcessDefinitions()) {
            return new ArrayList<String>();
        }
        // Returned as a copy so callers cannot alter the shared LicenseData list.
        return new ArrayList<String>(LicenseAccessor.getInstance().getProcessesId());
    }

    public boolean hasAllPlugins() {
        return pluginLicenseService.hasAllPluginLicense();
    }

    @Override
    public boolean hasPlugin(String pluginId) {
        return pluginLicenseService.hasValidLicense(pluginId);
    }

    public List<String> getPlugins() {
        return pluginLicenseService.getPluginsWithLicense();
    }

    /**
     * Non-static inner class so remove() can reach the outer service's map; loadFeatureLicense
     * returns it as the handle.
     */
    private class LicenseFeatureImpl implements FeatureLicense {

        private String key;

        public LicenseFeatureImpl(String key) {
            this.key = key;
        }

        @Override
        public void remove() {
            features.remove(key);
        }
    }

}
