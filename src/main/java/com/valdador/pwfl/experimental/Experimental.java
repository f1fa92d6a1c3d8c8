package com.valdador.pwfl.experimental;

import com.valdador.pwfl.experimental.exception.FeatureNotFoundException;

import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * This class is responsible for having methods to check whether application features are enabled or not
 * <br>
 * See {@link ExperimentalFeature} where all features are listed in one place
 */
@Slf4j
public class Experimental {

    /**
     * Read by hasFeature and written by setFeatureValue, so it holds both the loaded file values
     * and any values set at runtime.
     */
    private Properties properties;

    public Experimental(Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns information if feature was enabled or not.
     * Feature can be enabled when:
     * <ol>
     * <li>there is a feature presented in external properties file ~experimental.properties</li>
     * <li>there is a defined {@link ExperimentalFeature} in enum with {@code defaultValue = true}</li>
     * </ol>
     *
     * Otherwise feature for sure is disabled.
     * <br>
     * In fact the config/experimental.properties file from the plusworkflow.home directory is loaded into
     * {@link Properties} object in {@link ExperimentalConfiguration} at the application startup.
     * The properties from file have precedence over the enum literals
     *
     * @param feature Feature key to search within external properties or in enum list
     * @return Information whether feature is enabled or not
     *
     * @see ExperimentalFeature
     */
    public boolean hasFeature(String feature) {

        // If feature is in the list of properties then return it's boolean value.
        String featureValue = properties.getProperty(feature);
        if (featureValue != null) {
            // Boolean.parseBoolean is case-insensitive and yields false for anything but "true",
            // so " TRUE " enables a feature while "yes" or "1" disables it.
            return Boolean.parseBoolean(featureValue.trim());
        }

        // If feature isn't defined in external file then check whether feature is defined in our enum.
        // If so, then return it's defined default value.
        Optional<ExperimentalFeature> experimentalFeature = Arrays.stream(ExperimentalFeature.values())
                .filter(featureEnum -> featureEnum.getKey().equals(feature))
                .findFirst();
        // A key that is absent from both the properties and the enum falls through to false rather
        // than raising an error.
        if (experimentalFeature.isPresent()) {
            return experimentalFeature.get().getDefaultValue();
        }

        return false;
    }

    /**
     * Throws NullPointerException on a null feature, because getKey is called on it.
     */
    public boolean hasFeature(ExperimentalFeature feature) {
        return hasFeature(feature.getKey());
    }

    /**
     * Changes apply only to the shared Properties in memory and are never written back to the
     * file.
     */
    public void setFeatureValue(String feature, boolean newValue) {

        // If feature is in the list of properties then set new boolean value.
        if (properties.containsKey(feature)) {
            // Keys already present in the file are always overwritten, even when they match no
            // enum constant.
            properties.setProperty(feature, String.valueOf(newValue));
            return;
        }

        // If feature isn't defined in properties but is defined in enum
        // add it to properties with a new value
        Optional<ExperimentalFeature> experimentalFeature = Arrays.stream(ExperimentalFeature.values())
                .filter(featureEnum -> featureEnum.getKey().equals(feature))
                .findFirst();
        if (experimentalFeature.isPresent()) {
            properties.setProperty(feature, String.valueOf(newValue));
            return;
        }

        // Unknown keys are rejected here, unlike in hasFeature, which quietly returns false for
        // them.
        throw new FeatureNotFoundException(String.format("Feature %s could not be found", feature));
    }
}
