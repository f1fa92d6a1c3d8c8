/*
 * Finds an OAuth2 connection by its owning client id and a name, returning an empty optional when
 * no row matches.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class OAuth2ConnectionDaoImpl extends HibernateEditableDao<OAuth2Connection, Long>  implements OAuth2ConnectionDao {

    @Override
    public Optional<OAuth2Connection> findByClientIdAndConnectionName(Long clientId, String connectionName) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(OAuth2Connection.class);
        detachedCriteria.add(Restrictions.eq("clientId", clientId));
        // The connection name is matched against the email property, not a separate name field.
        detachedCriteria.add(Restrictions.eq("email", connectionName));
        return Optional.ofNullable(findOne(detachedCriteria));
    }
}
