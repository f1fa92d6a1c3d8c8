/*
 * Checks OAuth2 clients before saving and forwards by-name lookups to the client DAO injected
 * through the setter. Validation stops at the first failure, in this order: blank name, missing
 * authentication method, then a name taken by another client, so the uniqueness query runs only
 * for otherwise complete input.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OAuth2ClientServiceImpl extends EditableServiceImpl<OAuth2Client, Long, OAuth2ClientDao> implements OAuth2ClientService {

    @Autowired
    private MessageHelperBean messageHelperBean;

    @Autowired
    public void setDao(OAuth2ClientDao dao) {
        this.dao = dao;
    }

    public void validate(OAuth2Client oAuth2Client, OAuth2Client oldOAuth2Client) {
        if (StringUtils.isBlank(oAuth2Client.getName())) {
            throw new EmptyPropertyException(messageHelperBean.getMessage("email_oauth_name"));
        }
        if (oAuth2Client.getAuthenticationMethod() == null) {
            throw new EmptyPropertyException(messageHelperBean.getMessage("email_oauth_authentication_method"));
        }
        // A null old client means a new record. An edit that keeps its name skips the query, since
        // its own row would count as taken.
        if ((oldOAuth2Client == null || !oAuth2Client.getName().equals(oldOAuth2Client.getName())) &&
                dao.existsClientWithName(oAuth2Client.getName())
                ) {
            throw new IllegalArgumentException(messageHelperBean.getMessage("Klient_o_podanej_nazwie_juz_istnieje",
                    new Object[] { oAuth2Client.getName() }));
        }
    }

    @Override
    public Optional<OAuth2Client> findByName(String name) {
        return dao.findByName(name);
    }

}
