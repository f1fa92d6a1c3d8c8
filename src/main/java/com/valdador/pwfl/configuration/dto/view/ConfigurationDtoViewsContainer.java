/*
 * Splits views into private and public lists. Private views sit in a dedicated
 * ConfigurationDtoViewsPrivateContainer subclass and public views in a generic list container,
 * both created at field initialisation.
 */
package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: views container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewsContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoViewsPrivateContainer privateViews = new ConfigurationDtoViewsPrivateContainer();
    private ConfigurationDtoListContainer<ConfigurationDtoView> publicViews = new ConfigurationDtoListContainer<>();
}
