/*
 * User account node: identity and contact fields, a password string, account flags, and lists of
 * groups, positions, user settings and document views, plus a rights container. Only userName is
 * set by the constructor, which also uses it as the display value. All containers are created at
 * field initialisation, so they are non-null after construction.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: user.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoUser extends ConfigurationDtoConfigObject {

    private String userName;
    private String firstName;
    private String lastName;
    private String email;
    private String number;
    private String password;
    /**
     * active, anonymous and onlySsoLogin are boxed and can be null, while useMfa is primitive and
     * defaults to false.
     */
    private Boolean active;
    private Boolean anonymous;
    private Boolean onlySsoLogin;
    private boolean useMfa;
    private ConfigurationDtoListContainer<ConfigurationDtoGroup> userGroups = new ConfigurationDtoListContainer<>();
    /**
     * Holds full position nodes, not just symbols, and position equality rests on symbol alone.
     */
    private ConfigurationDtoListContainer<ConfigurationDtoPosition> positions = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();
    private ConfigurationDtoListContainer<ConfigurationDtoUserSetting> settings = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoDocumentView> documentViews = new ConfigurationDtoListContainer<>();

    public ConfigurationDtoUser(String userName) {
        super(userName);
        this.userName = userName;
    }
}
