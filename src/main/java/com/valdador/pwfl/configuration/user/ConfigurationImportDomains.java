/*
 * Imports directory-domain definitions, matching each incoming DTO to a stored domain by name. An
 * unmatched domain is saved as new. A matched one is overwritten from the DTO only in override
 * mode and is otherwise kept as stored. Created domains and matched stored domains are both
 * returned for later import steps, and every created or updated domain is recorded in the audit.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainDao;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ConfigurationImportDomains {

    @Autowired
    private DomainService domainService;

    @Autowired
    private DomainDao domainDao;

    @Transactional
    public List<Domain> importConfiguration(List<ConfigurationDtoDomain> domainsDto, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        // The stored list is read once before the loop, so domains saved during this call are not
        // in it and cannot be matched by later entries.
        List<Domain> domainsInBase = domainService.getDomainList();
        List<Domain> importedDomains = new ArrayList<>();
        // A null or empty DTO list skips all work and returns an empty list.
        if (CollectionUtils.isNotEmpty(domainsDto)) {
            for (ConfigurationDtoDomain domainDto : domainsDto) {
                Domain domain = ConfigurationDtoDomainConverter.convertToEntity(domainDto);

                Optional<Domain> domainInBase = domainsInBase.stream().filter(d -> d.getDomainName().equals(domain.getDomainName())).findAny();
                if (domainInBase.isPresent()) {
                    if (isOverrideMode) {
                        updateDomain(domainInBase.get(), domainDto);
                        log.trace("[CONFIG TRANSFER] Domain {} updated", domainDto.getMetadata().getDisplayValue());
                        importAudit.addElement(ConfigurationTransferAudit.ElementType.DOMAINS, domain.getDomainName());
                    }
                    // The stored instance is returned, not the converted one, whether or not it
                    // was updated. Without override mode it is returned unchanged and no audit
                    // entry is written.
                    importedDomains.add(domainInBase.get());
                } else {
                    domainDao.save(domain);
                    log.trace("[CONFIG TRANSFER] Domain {} created", domainDto.getMetadata().getDisplayValue());
                    importedDomains.add(domain);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.DOMAINS, domain.getDomainName());
                }
            }
        }
        return importedDomains;
    }

    /**
     * Copies the server address and port, bind user and password, search base, attribute mappings
     * and SSL/StartTLS flags from the DTO onto the stored entity, then persists it. The domain
     * name is not copied because it is the match key.
     */
    private void updateDomain(Domain existingDomain, ConfigurationDtoDomain domainDto) {
        existingDomain.setDomainServerAdres(domainDto.getDomainServerAddress());
        existingDomain.setDomainServerPort(domainDto.getDomainServerPort());
        existingDomain.setDomainUser(domainDto.getDomainUser());
        existingDomain.setDomainUserPassword(domainDto.getDomainUserPassword());

        existingDomain.setDomainBaseSearch(domainDto.getDomainBaseSearch());
        existingDomain.setUsernameTemplate(domainDto.getUsernameTemplate());
        existingDomain.setUsernameMapping(domainDto.getUsernameMapping());
        existingDomain.setFirstnameMapping(domainDto.getFirstnameMapping());
        existingDomain.setLastnameMapping(domainDto.getLastnameMapping());
        existingDomain.setEmailMapping(domainDto.getEmailMapping());
        existingDomain.setMemberMapping(domainDto.getMemberMapping());
        existingDomain.setMemberOfMapping(domainDto.getMemberOfMapping());
        existingDomain.setUserAttributeMapping(domainDto.getUserAttributeMapping());
        existingDomain.setGroupAttributeMapping(domainDto.getGroupAttributeMapping());
        existingDomain.setNumberMapping(domainDto.getNumberMapping());
        existingDomain.setLdapOverSsl(domainDto.getLdapOverSsl());
        existingDomain.setStartTLS(domainDto.getStartTLS());

        domainDao.update(existingDomain);
    }

}
