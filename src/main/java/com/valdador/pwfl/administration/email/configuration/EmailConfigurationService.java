package com.valdador.pwfl.administration.email.configuration;

import com.valdador.pwfl.support.BaseFinder;

/**
 * Reads the mailbox configurations.
 */
public interface EmailConfigurationService extends BaseFinder<EmailConfiguration, Long> {
}
