/*
 * Holds one share of a dashboard as a type string and a resource string, both set through setters.
 */
package com.valdador.pwfl.configuration.dto.dashboards;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: dashboard share.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboardShare extends ConfigurationDtoConfigObject {

    private String type;
    private String resource;
}
