/*
 * Transactional finder over mailbox configurations, whose lookups come from BaseFinderImpl.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Provides(EmailConfigurationService.class)
public class EmailConfigurationServiceImpl extends BaseFinderImpl<EmailConfiguration, Long, EmailConfigurationDao>
        implements EmailConfigurationService {

    /**
     * Setter injection stores the DAO in the inherited dao field, which the finder methods then
     * query.
     */
    @Autowired
    public void setDao(EmailConfigurationDao dao) {
        this.dao = dao;
    }
}
