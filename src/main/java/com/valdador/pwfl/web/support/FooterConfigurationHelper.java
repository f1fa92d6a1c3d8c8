/*
 * Reads the footer settings stored as JSON in a system property, maps them onto
 * FooterConfiguration with Jackson and returns an HTML-escaped copy. When reading or mapping
 * fails, the raw value is logged and a default instance is returned instead.
 */
package com.valdador.pwfl.web.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class FooterConfigurationHelper {

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * One shared instance is returned on every failure and never goes through sanitize, so its
     * built-in values are the fallback; a caller that uses its setters changes what later failures
     * return.
     */
    private final FooterConfiguration defaultConfiguration = new FooterConfiguration();

    public FooterConfiguration getFooterConfiguration() {
        String json = SystemProperties.getString(DefinedSystemParameter.FOOTER_CONFIGURATION);
        try {
            // Keys missing from the JSON keep the field defaults because Jackson fills an object
            // made by the no-argument constructor, e.g. {"newsHidden":true} still yields the
            // default link and contact; an unknown key makes this default ObjectMapper throw,
            // which leads to the fallback.
            FooterConfiguration configuration = objectMapper.readValue(json, FooterConfiguration.class);
            return sanitize(configuration);
        } catch (Exception e) {
            log.warn("Cannot parse FooterConfiguration from value: {}", json, e);
            return defaultConfiguration;
        }
    }

    /**
     * Returns a new object with the three text fields HTML-escaped, so "a & b" becomes "a &amp;
     * b". Null fields stay null, and newsHidden is copied unchanged.
     */
    FooterConfiguration sanitize(FooterConfiguration configuration) {
        FooterConfiguration sanitized = new FooterConfiguration();
        sanitized.setUrlName(StringEscapeUtils.escapeHtml4(configuration.getUrlName()));
        sanitized.setUrlValue(StringEscapeUtils.escapeHtml4(configuration.getUrlValue()));
        sanitized.setContact(StringEscapeUtils.escapeHtml4(configuration.getContact()));
        sanitized.setNewsHidden(configuration.isNewsHidden());
        return sanitized;
    }

    @Getter
    @Setter
    public static class FooterConfiguration {

        private String urlName = "www.vendor.example";
        private String urlValue = "https://www.vendor.example";
        private String contact = "https://www.vendor.example/kontakt";
        private boolean newsHidden = false;
    }
}
