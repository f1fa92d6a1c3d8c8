/*
 * Persistence access for EmailConfiguration entities keyed by Long ids.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.valdador.pwfl.support.EditableDao;

public interface EmailConfigurationDao extends EditableDao<EmailConfiguration, Long> {
}
