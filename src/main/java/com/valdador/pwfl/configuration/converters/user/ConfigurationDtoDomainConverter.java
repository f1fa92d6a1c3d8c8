/*
 * Converts domain connection and attribute-mapping settings between the Domain entity and
 * ConfigurationDtoDomain. Each direction copies the same set of fields one by one, so a field
 * added to one type must be mapped in both convertToDto and convertToEntity. Lists converted to
 * DTOs are sorted by their metadata display value, while lists converted back to entities keep
 * input order.
 */
package com.valdador.pwfl.configuration.converters.user;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoDomainConverter {

    public static List<ConfigurationDtoDomain> convertToDto(List<Domain> domains) {
        // Each domain is converted first and then sorted by the DTO's display value, so the result
        // order differs from the input order. A null display value makes the natural-order
        // comparator throw.
        return domains.stream()
                .map(ConfigurationDtoDomainConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoDomain convertToDto(Domain domain) {
        // The domain name goes through the constructor rather than a setter. The other fields are
        // copied one by one, including the domain user password exactly as stored.
        ConfigurationDtoDomain dto = new ConfigurationDtoDomain(domain.getDomainName());
        // The entity getter is getDomainServerAdres while the DTO setter is
        // setDomainServerAddress, and the reverse mapping pairs them the same way.
        dto.setDomainServerAddress(domain.getDomainServerAdres());
        dto.setDomainServerPort(domain.getDomainServerPort());
        dto.setDomainUser(domain.getDomainUser());
        dto.setDomainUserPassword(domain.getDomainUserPassword());
        dto.setDomainBaseSearch(domain.getDomainBaseSearch());
        dto.setUsernameTemplate(domain.getUsernameTemplate());
        dto.setUsernameMapping(domain.getUsernameMapping());
        dto.setFirstnameMapping(domain.getFirstnameMapping());
        dto.setLastnameMapping(domain.getLastnameMapping());
        dto.setEmailMapping(domain.getEmailMapping());
        dto.setMemberMapping(domain.getMemberMapping());
        dto.setMemberOfMapping(domain.getMemberOfMapping());
        dto.setUserAttributeMapping(domain.getUserAttributeMapping());
        dto.setGroupAttributeMapping(domain.getGroupAttributeMapping());
        dto.setNumberMapping(domain.getNumberMapping());
        dto.setLdapOverSsl(domain.getLdapOverSsl());
        dto.setStartTLS(domain.getStartTLS());
        return dto;
    }

    public static List<Domain> convertToEntity(List<ConfigurationDtoDomain> dto) {
        // There is no sorting here: the entities come back in the order of the DTO list.
        return dto.stream()
                .map(ConfigurationDtoDomainConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static Domain convertToEntity(ConfigurationDtoDomain dto) {
        Domain domain = new Domain();
        domain.setDomainName(dto.getDomainName());
        domain.setDomainServerAdres(dto.getDomainServerAddress());
        domain.setDomainServerPort(dto.getDomainServerPort());
        domain.setDomainUser(dto.getDomainUser());
        domain.setDomainUserPassword(dto.getDomainUserPassword());
        domain.setDomainBaseSearch(dto.getDomainBaseSearch());
        domain.setUsernameTemplate(dto.getUsernameTemplate());
        domain.setUsernameMapping(dto.getUsernameMapping());
        domain.setFirstnameMapping(dto.getFirstnameMapping());
        domain.setLastnameMapping(dto.getLastnameMapping());
        domain.setEmailMapping(dto.getEmailMapping());
        domain.setMemberMapping(dto.getMemberMapping());
        domain.setMemberOfMapping(dto.getMemberOfMapping());
        domain.setUserAttributeMapping(dto.getUserAttributeMapping());
        domain.setGroupAttributeMapping(dto.getGroupAttributeMapping());
        domain.setNumberMapping(dto.getNumberMapping());
        domain.setLdapOverSsl(dto.getLdapOverSsl());
        domain.setStartTLS(dto.getStartTLS());
        return domain;
    }
}
