package com.valdador.pwfl.xpdl.table.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.Generated;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GrouperInternal {
    private String columnId;
    private String direction;

    @Generated
    public String getColumnId() {
        return this.columnId;
    }

    @Generated
    public String getDirection() {
        return this.direction;
    }

    @Generated
    public void setColumnId(final String columnId) {
        this.columnId = columnId;
    }

    @Generated
    public void setDirection(final String direction) {
        this.direction = direction;
    }

    @Generated
    public GrouperInternal() {
    }

    @ConstructorProperties({"columnId", "direction"})
    @Generated
    public GrouperInternal(final String columnId, final String direction) {
        this.columnId = columnId;
        this.direction = direction;
    }
}
