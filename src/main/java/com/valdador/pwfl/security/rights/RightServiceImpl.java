/*
 * Reports whether a login holds the root system right, checked on a JDBC connection supplied by
 * TransactionWrapper.
 */
package com.valdador.pwfl.security.rights;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(RightService.class)
public class RightServiceImpl implements RightService {

    @Autowired
    private TransactionWrapper transactionWrapper;

    @Override
    public boolean hasFullAdminRights(String login) {
        // Passes the wrapper's connection into checkRight; 0 means granted, and SQLException is
        // rethrown as ServiceException, which is unchecked.
        return transactionWrapper.doInHibernateJdbcConnection(connection -> {
            try {
                int access = Authorization.checkRight(connection, RightTreeBuilder.builder().system().build(), login,
                        false, false);

                return 0 == access;
            } catch (SQLException e) {
                throw new ServiceException("Błąd podczas pobierania uprawnień", e);
            }
        });
    }
}
