/*
 * Loads every Domain row inside a Hibernate transaction and hands them to the domain converter,
 * which returns DTOs sorted by display value.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationExportDomains {

    public List<ConfigurationDtoDomain> exportConfiguration() {
        List<Domain> alldomain = getAllDomains();
        // The joined name string is built before the log call, even when trace logging is off.
        log.trace("[CONFIG TRANSFER] Domains {} loaded", alldomain.stream().map(Domain::getDomainName).collect(Collectors.joining(", ")));
        return ConfigurationDtoDomainConverter.convertToDto(alldomain);
    }

    /**
     * A DetachedCriteria with no restrictions selects all Domain rows. The result is cast to
     * List<Domain>, which relies on the criteria returning only Domain instances.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<Domain> getAllDomains() {
        return (List<Domain>) TransactionWrapper.get()
                .doInHibernateTransaction((TransactionWrapper.HibernateCallable) (Session session) -> {
            DetachedCriteria dc = DetachedCriteria.forClass(Domain.class);
            return dc.getExecutableCriteria(session).list();
        });
    }
}
