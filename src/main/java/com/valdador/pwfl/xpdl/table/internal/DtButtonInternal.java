package com.valdador.pwfl.xpdl.table.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.Generated;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DtButtonInternal {

    private String globalId;
    private String buttonId;
    private String name;
    private String destination;
    private String icon;
    private String tooltip;
    private boolean disabled;
    private Map<String, Map<String, String>> translations;
    private String buttonDefId;
    private String vsId;

    @Generated
    public String getGlobalId() {
        return this.globalId;
    }

    @Generated
    public String getButtonId() {
        return this.buttonId;
    }

    @Generated
    public String getName() {
        return this.name;
    }

    @Generated
    public String getDestination() {
        return this.destination;
    }

    @Generated
    public String getIcon() {
        return this.icon;
    }

    @Generated
    public String getTooltip() {
        return this.tooltip;
    }

    @Generated
    public boolean isDisabled() {
        return this.disabled;
    }

    @Generated
    public Map<String, Map<String, String>> getTranslations() {
        return this.translations;
    }

    @Generated
    public String getButtonDefId() {
        return this.buttonDefId;
    }

    @Generated
    public String getVsId() {
        return this.vsId;
    }

    @Generated
    public void setGlobalId(final String id) {
        this.globalId = id;
    }

    @Generated
    public void setButtonId(final String buttonId) {
        this.buttonId = buttonId;
    }

    @Generated
    public void setName(final String name) {
        this.name = name;
    }

    @Generated
    public void setDestination(final String destination) {
        this.destination = destination;
    }

    @Generated
    public void setIcon(final String icon) {
        this.icon = icon;
    }

    @Generated
    public void setTooltip(final String tooltip) {
        this.tooltip = tooltip;
    }

    @Generated
    public void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }

    @Generated
    public void setTranslations(final Map<String, Map<String, String>> translations) {
        this.translations = translations;
    }

    @Generated
    public void setButtonDefId(final String buttonDefId) {
        this.buttonDefId = buttonDefId;
    }

    @Generated
    public void setVsId(final String vsId) {
        this.vsId = vsId;
    }

    @Generated
    public DtButtonInternal() {
    }

    @ConstructorProperties({"globalId", "buttonId", "name", "destination", "icon", "tooltip", "disabled", "translations", "buttonDefId", "vsId"})
    @Generated
    public DtButtonInternal(final String id, final String buttonId, final String name, final String destination, final String icon, final String tooltip, final boolean disabled, final Map<String, Map<String, String>> translations, final String buttonDefId, final String vsId) {
        this.globalId = id;
        this.buttonId = buttonId;
        this.name = name;
        this.destination = destination;
        this.icon = icon;
        this.tooltip = tooltip;
        this.disabled = disabled;
        this.translations = translations;
        this.buttonDefId = buttonDefId;
        this.vsId = vsId;
    }
}
