/*
 * Looks up OAuth2 client rows by their name column through Hibernate criteria, for a
 * name-uniqueness check and a by-name fetch. Both use the criteria helpers inherited from the base
 * DAO and run in a transaction.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class OAuth2ClientDaoImpl extends HibernateEditableDao<OAuth2Client, Long> implements OAuth2ClientDao {

    @Override
    @Transactional
    public boolean existsClientWithName(String name) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(OAuth2Client.class);
        detachedCriteria.add(Restrictions.eq("name", name));
        // Any count above zero gives true, including when several rows share the name.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    @Transactional
    public Optional<OAuth2Client> findByName(String name) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(OAuth2Client.class);
        detachedCriteria.add(Restrictions.eq("name", name));
        return Optional.ofNullable(findOne(detachedCriteria));
    }

}
