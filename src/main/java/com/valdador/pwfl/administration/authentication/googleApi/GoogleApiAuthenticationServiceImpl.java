/*
 * Transactional Spring service for Google API configurations, also registered through @Provides
 * under its interface. It inherits editing from EditableServiceImpl and adds the default lookup.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Provides(GoogleApiAuthenticationService.class)
public class GoogleApiAuthenticationServiceImpl
        extends EditableServiceImpl<GoogleApiAuthentication, String, GoogleApiAuthenticationDao>
        implements GoogleApiAuthenticationService {

    /**
     * Setter injection fills the dao field declared in the base class.
     */
    @Autowired
    public void setDao(GoogleApiAuthenticationDao dao) {
        this.dao = dao;
    }

    @Override
    public Optional<GoogleApiAuthentication> findDefaultConfiguration(String... joins) {
        // Matches defaultConfiguration equal to true and wraps a null result as empty; joins pass
        // straight through to the dao.
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true, joins));
    }
}
