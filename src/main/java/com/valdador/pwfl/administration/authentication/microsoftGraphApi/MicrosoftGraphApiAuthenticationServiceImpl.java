/*
 * Transactional Spring service for Microsoft Graph configurations, also registered through
 * @Provides under its interface. It inherits editing from EditableServiceImpl and adds only the
 * default lookup.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Provides(MicrosoftGraphApiAuthenticationService.class)
public class MicrosoftGraphApiAuthenticationServiceImpl
        extends EditableServiceImpl<MicrosoftGraphApiAuthentication, String, MicrosoftGraphApiAuthenticationDao>
        implements MicrosoftGraphApiAuthenticationService {

    /**
     * Setter injection fills the dao field declared in the base class.
     */
    @Autowired
    public void setDao(MicrosoftGraphApiAuthenticationDao dao) {
        this.dao = dao;
    }

    @Override
    public Optional<MicrosoftGraphApiAuthentication> findDefaultConfiguration(String... joins) {
        // Matches defaultConfiguration equal to true, so null and false rows are skipped. A null
        // result is wrapped as empty, and joins pass through to the dao.
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true, joins));
    }
}
