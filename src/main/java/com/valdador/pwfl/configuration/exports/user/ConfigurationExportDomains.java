/*
 * Exports domains by reading every Domain entity in one Hibernate transaction and converting the
 * resulting list to DTOs. exportConfiguration depends on getAllDomains for its data, and
 * getAllDomains is public, so it can also be called on its own.
 */
package com.valdador.pwfl.configuration.exports.user;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoDomainConverter;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.stereotype.Component;

/**
 * Klasa realizująca eksport domen.
 */
@Component
public class ConfigurationExportDomains {

    /**
     * Pobiera wszystkie domeny i konwertuje
     */
    public List<ConfigurationDtoDomain> exportConfiguration() {
        return ConfigurationDtoDomainConverter.convertToDto(getAllDomains());
    }

    /**
     * Pobiera wszystkie domeny.
     */
    public List<Domain> getAllDomains() {
        // The query runs inside the session supplied by the transaction wrapper. The lambda's
        // return value becomes the method's result.
        return TransactionWrapper.get().doInHibernateTransaction((session) -> {
            // The criteria has no restrictions, so every Domain row is returned.
            DetachedCriteria dc = DetachedCriteria.forClass(Domain.class);
            // The raw list from Hibernate is returned as List<Domain> without per-element checks.
            return dc.getExecutableCriteria(session).list();
        });
    }


}
