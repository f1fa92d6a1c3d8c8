/*
 * Holds a user string and a group string for one default entry of a dashboard. Both come from
 * setters.
 */
package com.valdador.pwfl.configuration.dto.dashboards;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: default dashboard.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDefaultDashboard extends ConfigurationDtoConfigObject {

    private String user;
    private String group;
}
