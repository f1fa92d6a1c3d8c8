/*
 * Maps domain server connection and attribute-mapping settings between the persisted Domain entity
 * and its export DTO, field by field, in both directions. The list form of convertToDto converts
 * each element and then orders the result by the DTO metadata's display value. The list form of
 * convertToEntity keeps the input order. The two single-element methods copy the same set of
 * fields, so a new Domain property must be added to both to survive an export and re-import.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoDomainConverter {

    /**
     * Sorting uses Comparator.comparing on the metadata display value, so a null display value
     * makes the sort throw NullPointerException. An empty input gives an empty list.
     */
    public static List<ConfigurationDtoDomain> convertToDto(List<Domain> domains) {
        return domains.stream().map(ConfigurationDtoDomainConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    /**
     * The domain name goes to the DTO constructor and every other field goes through a setter. The
     * entity's getDomainServerAdres maps onto the DTO's domainServerAddress.
     */
    public static ConfigurationDtoDomain convertToDto(Domain domain) {
        ConfigurationDtoDomain dto = new ConfigurationDtoDomain(domain.getDomainName());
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

        // Both transport-security flags are copied as they are, and this method does not reconcile
        // them against each other.
        dto.setLdapOverSsl(domain.getLdapOverSsl());
        dto.setStartTLS(domain.getStartTLS());

        return dto;
    }

    /**
     * Unlike the DTO direction there is no sorting, so entities come back in the order of the DTO
     * list.
     */
    public static List<Domain> convertToEntity(List<ConfigurationDtoDomain> dto) {
        return dto.stream().map(ConfigurationDtoDomainConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    /**
     * Starts from a new Domain built with the no-arg constructor. Only the fields listed below are
     * set, and any other property keeps whatever that constructor gives it.
     */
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
