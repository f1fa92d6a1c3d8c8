/*
 * Directory domain node: server address and port, bind user and password, base search, username
 * template, attribute mappings for user fields and group membership, and the SSL and StartTLS
 * switches. Only domainName is set by the constructor, which also uses it as the display value.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: domain.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDomain extends ConfigurationDtoConfigObject {

    private String domainName;
    private String domainServerAddress;
    private Long domainServerPort;
    private String domainUser;
    private String domainUserPassword;
    private String domainBaseSearch;
    private String usernameTemplate;
    private String usernameMapping;
    private String firstnameMapping;
    private String lastnameMapping;
    private String emailMapping;
    private String numberMapping;
    private String memberMapping;
    private String memberOfMapping;
    private String userAttributeMapping;
    private String groupAttributeMapping;
    /**
     * Boxed, so either switch can be null when not given, which is distinct from false.
     */
    private Boolean ldapOverSsl;
    private Boolean startTLS;

    public ConfigurationDtoDomain(String domainName) {
        super(domainName);
        this.domainName = domainName;
    }
}
