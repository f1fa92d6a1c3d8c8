/*
 * Shorthands for common ValueSearchModelDto shapes, each built from a fresh
 * ValueSearchModelDtoBuilder so results never share an extra model.
 */
package com.valdador.pwfl.search.dynamic;

import com.valdador.pwfl.administration.processHeaderField.ValueSearchModelType;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import org.springframework.stereotype.Component;

@Component
public class ValueSearchModelDtoFactory {
    public ValueSearchModelDto buildShowColumnAndShowFilter() {
        return new ValueSearchModelDtoBuilder()
                .withShowColumn()
                .withShowFilter()
                .build();
    }

    /**
     * Stores the enum constant's name as the type text, so a null type throws
     * NullPointerException.
     */
    public ValueSearchModelDto buildShowColumnAndShowFilterWithPositionAndType(Integer position, ValueSearchModelType type) {
        return new ValueSearchModelDtoBuilder()
                .withShowColumn()
                .withShowFilter()
                .withPosition(position)
                .withType(type.name())
                .build();
    }

    /**
     * Like the previous method but with range search on, for types searched between two bounds.
     */
    public ValueSearchModelDto buildShowColumnAndShowFilterAndRangeActiveWithPositionAndType(Integer position, ValueSearchModelType type) {
        return new ValueSearchModelDtoBuilder()
                .withShowColumn()
                .withShowFilter()
                .withRangeActive(true)
                .withPosition(position)
                .withType(type.name())
                .build();
    }

    /**
     * Sets only the type; column and filter flags keep the builder's defaults.
     */
    public ValueSearchModelDto buildType(ValueSearchModelType type) {
        return new ValueSearchModelDtoBuilder()
                .withType(type.name())
                .build();
    }
}
