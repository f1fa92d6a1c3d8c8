/*
 * Imports directory domain definitions from an exported configuration and returns the domain
 * entities that the rest of the import should use. Each DTO is converted to an entity and matched
 * against the stored domains by exact domain name. A match puts the stored entity into the result,
 * while an unmatched domain is saved and recorded in the transfer audit under DOMAINS. The stored
 * domains are read once before the loop.
 */
package com.valdador.pwfl.configuration.imports.user;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainDao;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoDomainConverter;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportDomains {

    @Autowired
    private DomainService domainService;
    @Autowired
    private DomainDao domainDao;

    @Transactional
    public List<Domain> importConfiguration(List<ConfigurationDtoDomain> domainsDto,
                                            ConfigurationTransferAudit importAudit) {
        // This is a snapshot taken once and never updated with domains saved in this loop. Two
        // DTOs with the same name therefore both miss it, and both are saved and audited.
        List<Domain> domainsInBase = domainService.getDomainList();
        List<Domain> importedDomains = new ArrayList<>();
        // Null or empty input returns an empty list without any DAO call.
        if (CollectionUtils.isNotEmpty(domainsDto)) {
            for (ConfigurationDtoDomain domainDto : domainsDto) {
                Domain domain = ConfigurationDtoDomainConverter.convertToEntity(domainDto);
                // Matching uses equals, so it is exact and case-sensitive, and a stored domain
                // with a null name throws a NullPointerException here.
                Optional<Domain> domainInBase = domainsInBase.stream()
                        .filter(d -> d.getDomainName().equals(domain.getDomainName()))
                        .findAny();
                if (domainInBase.isPresent()) {
                    domainDto.getMetadata().setCanBeOverride(false);
                    if (domainDto.getMetadata().isCanBeOverride()) {
                        domainInBase.get().setDomainServerAdres(domainDto.getDomainServerAddress());
                        domainInBase.get().setDomainServerPort(domainDto.getDomainServerPort());
                        domainInBase.get().setDomainUser(domainDto.getDomainUser());
                        domainInBase.get().setDomainUserPassword(domainDto.getDomainUserPassword());
                        domainInBase.get().setDomainBaseSearch(domainDto.getDomainBaseSearch());
                        domainInBase.get().setUsernameTemplate(domainDto.getUsernameTemplate());
                        domainInBase.get().setUsernameMapping(domainDto.getUsernameMapping());
                        domainInBase.get().setFirstnameMapping(domainDto.getFirstnameMapping());
                        domainInBase.get().setLastnameMapping(domainDto.getLastnameMapping());
                        domainInBase.get().setEmailMapping(domainDto.getEmailMapping());
                        domainInBase.get().setMemberMapping(domainDto.getMemberMapping());
                        domainInBase.get().setMemberOfMapping(domainDto.getMemberOfMapping());
                        domainInBase.get().setUserAttributeMapping(domainDto.getUserAttributeMapping());
                        domainInBase.get().setGroupAttributeMapping(domainDto.getGroupAttributeMapping());
                        domainInBase.get().setNumberMapping(domainDto.getNumberMapping());
                        domainInBase.get().setLdapOverSsl(domainDto.getLdapOverSsl());
                        domainInBase.get().setStartTLS(domainDto.getStartTLS());
                        domainDao.update(domainInBase.get());
                    }
                    // The stored instance, not the converted entity, goes into the result, so
                    // callers work with the entity already in the database.
                    importedDomains.add(domainInBase.get());
                } else {
                    domainDao.save(domain);
                    importedDomains.add(domain);
                    // Only newly saved domains are audited, and matched domains leave no audit
                    // entry.
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.DOMAINS, domain.getDomainName());
                }
            }
        }
        return importedDomains;
    }
}
