/*
 * Checks dictionary entries by digest with a Hibernate criteria count over
 * DictionaryPasswordEntity rows.
 */
package com.valdador.pwfl.administration.user.security.password;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@SuppressWarnings({"squid:S00101"})
class HibernateDictionaryPasswordEntityRepositoryImpl extends HibernateEditableDao<DictionaryPasswordEntity, Long> implements HibernateDictionaryPasswordEntityRepository {

    @Override
    @Transactional(readOnly = true)
    public boolean exists(DictionaryPassword dictionaryPassword) {
        // Matches the entity's password property against the record's digest, so entries must be
        // stored in that same digest form.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DictionaryPasswordEntity.class)
                .add(Restrictions.eq("password", dictionaryPassword.password()));
        // Any count above zero, duplicates included, means the password is listed.
        return countByCriteria(detachedCriteria) > 0;
    }
}
