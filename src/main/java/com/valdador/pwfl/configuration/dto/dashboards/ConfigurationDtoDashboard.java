/*
 * Describes one dashboard for transfer: its owner, creation date, appearance settings and lists of
 * defaults, gadgets and shares. The three lists are created empty when the fields are initialised,
 * and the full constructors fill them by handing each given list to setList on those containers.
 * Unlike most nodes here, the display value for the base object is passed in separately from the
 * name.
 */
package com.valdador.pwfl.configuration.dto.dashboards;

import com.google.gson.annotations.JsonAdapter;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoDateAdapter;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: dashboard.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboard extends ConfigurationDtoConfigObject {

    private String name;
    private String owner;
    /**
     * Gson reads and writes this field through ConfigurationDtoDateAdapter instead of its default
     * date handling.
     */
    @JsonAdapter(ConfigurationDtoDateAdapter.class)
    private Date creationDate;
    private String description;
    private String abbreviation;
    private String color;
    private boolean hideCopyButton;
    private ConfigurationDtoListContainer<ConfigurationDtoDefaultDashboard> defaults = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoDashboardGadget> gadgets = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoDashboardShare> shares = new ConfigurationDtoListContainer<>();

    public ConfigurationDtoDashboard(String displayValue, String name, String owner, Date creationDate, String description, List<ConfigurationDtoDefaultDashboard> defaults, List<ConfigurationDtoDashboardGadget> gadgets, List<ConfigurationDtoDashboardShare> shares, String abbreviation, String color) {
        super(displayValue);
        this.name = name;
        this.owner = owner;
        this.creationDate = creationDate;
        this.description = description;
        // Field initialisers run before this body, so the containers already exist when setList is
        // called.
        this.defaults.setList(defaults);
        this.gadgets.setList(gadgets);
        this.shares.setList(shares);
        this.abbreviation = abbreviation;
        this.color = color;
    }

    public ConfigurationDtoDashboard(String displayValue, String name, String owner, Date creationDate, String description, List<ConfigurationDtoDefaultDashboard> defaults, List<ConfigurationDtoDashboardGadget> gadgets, List<ConfigurationDtoDashboardShare> shares, String abbreviation, String color, boolean hideCopyButton) {
        // Delegates all shared work to the ten-argument form and then sets only the copy-button
        // flag, which that form leaves false.
        this(displayValue, name, owner, creationDate, description, defaults, gadgets, shares, abbreviation, color);
        this.hideCopyButton = hideCopyButton;
    }
}
