/*
 * Serves OAuth2 connections: it pages a client's connections with a total count and an optional
 * sort. It also reports whether one connection, or any connection of a client, is referenced by an
 * email configuration. The usage checks load all email configurations and compare ids in memory,
 * so their cost grows with configurations times connections. Lookups by client and name go
 * straight to the connection DAO set through the setter.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailConfigurationService;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(OAuth2ConnectionService.class)
public class OAuth2ConnectionServiceImpl extends EditableServiceImpl<OAuth2Connection, Long, OAuth2ConnectionDao> implements OAuth2ConnectionService {

    @Autowired
    private EmailConfigurationService emailConfigurationService;

    @Autowired
    public void setDao(OAuth2ConnectionDao dao) {
        this.dao = dao;
    }

    @Transactional
    public CountedResult<OAuth2Connection> getByClientId(long clientId, int start, int limit, Sorter sorter) {
        DetachedCriteria dc = DetachedCriteria.forClass(OAuth2Connection.class);
        dc.add(Restrictions.eq("clientId", clientId));
        CountedResult<OAuth2Connection> connections = new CountedResult<OAuth2Connection>();
        connections.setTotal(dao.countByCriteria(dc));
        // Without a sorter, the page comes back in whatever order the database returns.
        if (sorter != null) {
            if (sorter.getDirection() == SortDirection.ASC) {
                dc.addOrder(Order.asc(sorter.getProperty()));
            } else {
                dc.addOrder(Order.desc(sorter.getProperty()));
            }
        }
        // Clears any projection on the shared criteria before the entity query, since the same
        // criteria object was just used for counting.
        dc.setProjection(null);
        connections.setData(dao.findByCriteria(dc, start, limit));
        return connections;
    }

    public boolean isConnectionInUse(OAuth2Connection oAuth2Connection) {
        List<EmailConfiguration> emailConfigurations = emailConfigurationService.getAll(new String[] { "oauth2Connection" });

        for (EmailConfiguration emailConfiguration : emailConfigurations) {
            // Comparing ids rather than object identity matches a configuration's connection even
            // when it is a different instance of the same row. A configuration without a
            // connection is skipped.
            if (emailConfiguration.getOauth2Connection() != null && emailConfiguration.getOauth2Connection().getId().equals(oAuth2Connection.getId())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasConnectionInUse(OAuth2Client oAuth2Client) {
        List<EmailConfiguration> emailConfigurations = emailConfigurationService.getAll(new String[] { "oauth2Connection" });

        List<OAuth2Connection> clientConnections = oAuth2Client.getConnections();
        for (EmailConfiguration emailConfiguration : emailConfigurations) {
            for (OAuth2Connection clientConnection : clientConnections) {
                if (emailConfiguration.getOauth2Connection() != null && emailConfiguration.getOauth2Connection().getId().equals(clientConnection.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Optional<OAuth2Connection> findByClientIdAndConnectionName(Long clientId, String connectionName) {
        return dao.findByClientIdAndConnectionName(clientId, connectionName);
    }

}
