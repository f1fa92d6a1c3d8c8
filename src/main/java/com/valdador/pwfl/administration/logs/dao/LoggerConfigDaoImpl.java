/*
 * Fetches a stored logger setting by name through a Hibernate criteria query.
 */
package com.valdador.pwfl.administration.logs.dao;

import com.valdador.pwfl.administration.logs.domain.LoggerConfig;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class LoggerConfigDaoImpl extends HibernateEditableDao<LoggerConfig, Long> implements LoggerConfigDao {

    @Override
    public Optional<LoggerConfig> findByName(String name) {
        DetachedCriteria dc = DetachedCriteria.forClass(LoggerConfig.class);
        dc.add(Restrictions.eq("name", name));
        List<LoggerConfig> loggerConfig = findByCriteria(dc);
        // All matches are loaded and only the first is kept, so duplicate names raise no error and
        // an empty list gives an empty optional.
        return loggerConfig.stream().findFirst();
    }
}
