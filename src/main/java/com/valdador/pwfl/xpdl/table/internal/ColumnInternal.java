package com.valdador.pwfl.xpdl.table.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.Generated;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnInternal {
    private String varId;
    private boolean readonly;
    private boolean hidden;
    private boolean differentReadonly;
    private boolean differentHidden;

    @Generated
    public String getVarId() {
        return this.varId;
    }

    @Generated
    public boolean isReadonly() {
        return this.readonly;
    }

    @Generated
    public boolean isHidden() {
        return this.hidden;
    }

    @Generated
    public boolean isDifferentReadonly() {
        return this.differentReadonly;
    }

    @Generated
    public boolean isDifferentHidden() {
        return this.differentHidden;
    }

    @Generated
    public void setVarId(final String varId) {
        this.varId = varId;
    }

    @Generated
    public void setReadonly(final boolean readonly) {
        this.readonly = readonly;
    }

    @Generated
    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    @Generated
    public void setDifferentReadonly(final boolean differentReadonly) {
        this.differentReadonly = differentReadonly;
    }

    @Generated
    public void setDifferentHidden(final boolean differentHidden) {
        this.differentHidden = differentHidden;
    }

    @Generated
    public ColumnInternal() {
    }

    @ConstructorProperties({"varId", "readonly", "hidden", "differentReadonly", "differentHidden"})
    @Generated
    public ColumnInternal(final String varId, final boolean readonly, final boolean hidden, final boolean differentReadonly, final boolean differentHidden) {
        this.varId = varId;
        this.readonly = readonly;
        this.hidden = hidden;
        this.differentReadonly = differentReadonly;
        this.differentHidden = differentHidden;
    }
}
