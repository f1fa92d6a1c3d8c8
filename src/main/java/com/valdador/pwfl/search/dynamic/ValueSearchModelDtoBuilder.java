/*
 * Fluent builder for ValueSearchModelDto, used by ValueSearchModelDtoFactory. Each with-method
 * sets one field or a field of the shared extra model and returns the builder, and build passes
 * all fields to the DTO constructor.
 */
package com.valdador.pwfl.search.dynamic;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.util.List;

public class ValueSearchModelDtoBuilder {
    /**
     * Empty array rather than null, so a built DTO has no multi-value filter unless one is given.
     */
    private String[] values = {};
    private String value;
    private String from;
    private String to;
    private String[] comboValues = {};
    private String type;
    private String subType;
    private boolean isRangeActive;
    private boolean isComboType;
    private boolean isArray;
    /**
     * Created once per builder and handed to build as is, so two build calls on one builder return
     * DTOs sharing this one extra model.
     */
    private ExtraValueSearchModelDto extraValueSearchModel = new ExtraValueSearchModelDto(false, false, null, 999, 999, false, false);

    public ValueSearchModelDtoBuilder withShowColumn() {
        extraValueSearchModel.setShowColumn(true);
        return this;
    }

    public ValueSearchModelDtoBuilder withShowFilter() {
        extraValueSearchModel.setShowFilter(true);
        return this;
    }

    /**
     * Sets a single filter value, kept apart from the multi-value array set by the other
     * overloads.
     */
    public ValueSearchModelDtoBuilder withFilter(String value) {
        this.value = value;
        return this;
    }

    public ValueSearchModelDtoBuilder withFilter(String[] values) {
        this.values = values;
        return this;
    }

    /**
     * Copies the list into an array; a null list throws NullPointerException.
     */
    public ValueSearchModelDtoBuilder withFilter(List<String> values) {
        this.values = values.toArray(new String[0]);
        return this;
    }

    /**
     * Setting either bound also turns range search on.
     */
    public ValueSearchModelDtoBuilder withFromFilter(String from) {
        this.from = from;
        this.isRangeActive = true;
        return this;
    }

    public ValueSearchModelDtoBuilder withToFilter(String to) {
        this.to = to;
        this.isRangeActive = true;
        return this;
    }

    public ValueSearchModelDtoBuilder withPosition(Integer position) {
        this.extraValueSearchModel.setPosition(position);
        return this;
    }

    public ValueSearchModelDtoBuilder withSortDirection(SortDirection sortDirection) {
        this.extraValueSearchModel.setSortDirection(sortDirection.name());
        return this;
    }

    /**
     * The last call wins: withFromFilter("1").withRangeActive(false) leaves the lower bound set
     * but range search off.
     */
    public ValueSearchModelDtoBuilder withRangeActive(boolean rangeActive) {
        this.isRangeActive = rangeActive;
        return this;
    }

    public ValueSearchModelDtoBuilder withType(String type) {
        this.type = type;
        return this;
    }

    public ValueSearchModelDto build() {
        // The last constructor argument is always passed as null.
        return new ValueSearchModelDto(values, value, from, to, comboValues, type, subType, isRangeActive, isComboType, isArray, extraValueSearchModel, null);
    }
}
