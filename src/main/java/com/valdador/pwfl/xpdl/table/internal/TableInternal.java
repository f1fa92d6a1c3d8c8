package com.valdador.pwfl.xpdl.table.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Generated;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TableInternal {

    private String id;
    private String name;
    private Date creationDate;
    private Date modificationDate;
    private List<ColumnInternal> columns;
    private List<GrouperInternal> groupers;
    private List<DtButtonInternal> DTButtons;
    Map<String, Map<String, String>> translations;
    private String translatedName;
    private Integer clicksToEdit;

    @Generated
    public String getId() {
        return this.id;
    }

    @Generated
    public String getName() {
        return this.name;
    }

    @Generated
    public Date getCreationDate() {
        return this.creationDate;
    }

    @Generated
    public Date getModificationDate() {
        return this.modificationDate;
    }

    @Generated
    public List<ColumnInternal> getColumns() {
        return this.columns;
    }

    @Generated
    public List<GrouperInternal> getGroupers() {
        return this.groupers;
    }

    @Generated
    public List<DtButtonInternal> getDTButtons() {
        return this.DTButtons;
    }

    @Generated
    public Map<String, Map<String, String>> getTranslations() {
        return this.translations;
    }

    @Generated
    public String getTranslatedName() {
        return this.translatedName;
    }

    @Generated
    public Integer getClicksToEdit() {
        return this.clicksToEdit;
    }

    @Generated
    public void setId(final String id) {
        this.id = id;
    }

    @Generated
    public void setName(final String name) {
        this.name = name;
    }

    @Generated
    public void setCreationDate(final Date creationDate) {
        this.creationDate = creationDate;
    }

    @Generated
    public void setModificationDate(final Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Generated
    public void setColumns(final List<ColumnInternal> columns) {
        this.columns = columns;
    }

    @Generated
    public void setGroupers(final List<GrouperInternal> groupers) {
        this.groupers = groupers;
    }

    @Generated
    public void setDTButtons(final List<DtButtonInternal> DTButtons) {
        this.DTButtons = DTButtons;
    }

    @Generated
    public void setTranslations(final Map<String, Map<String, String>> translations) {
        this.translations = translations;
    }

    @Generated
    public void setTranslatedName(final String translatedName) {
        this.translatedName = translatedName;
    }

    @Generated
    public void setClicksToEdit(final Integer clicksToEdit) {
        this.clicksToEdit = clicksToEdit;
    }

    @Generated
    public TableInternal() {
    }

    @ConstructorProperties({"id", "name", "creationDate", "modificationDate", "columns", "groupers", "DTButtons", "translations", "translatedName", "clicksToEdit"})
    @Generated
    public TableInternal(final String id, final String name, final Date creationDate, final Date modificationDate, final List<ColumnInternal> columns, final List<GrouperInternal> groupers, final List<DtButtonInternal> DTButtons, final Map<String, Map<String, String>> translations, final String translatedName, final Integer clicksToEdit) {
        this.id = id;
        this.name = name;
        this.creationDate = creationDate;
        this.modificationDate = modificationDate;
        this.columns = columns;
        this.groupers = groupers;
        this.DTButtons = DTButtons;
        this.translations = translations;
        this.translatedName = translatedName;
        this.clicksToEdit = clicksToEdit;
    }
}
