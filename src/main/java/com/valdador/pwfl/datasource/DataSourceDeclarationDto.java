/*
 * Copies a stored declaration into a serializable form and groups lists of such copies by type.
 * The constructor reads each field of the entity once and wraps the category in its own DTO. asMap
 * builds a multi-value map where one type key collects several declarations.
 */
package com.valdador.pwfl.datasource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterSerializer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;

/**
 * A declaration as sent to the client and exported: the shape DataSourceParser reads back.
 * Declarations are equal when their ids are.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class DataSourceDeclarationDto {

    private String id;
    private String type;
    private String name;
    private String description;
    private DataSourceOperation operation;
    private String replaceSemicolonsChar;
    private Boolean allowCache;
    private Long cacheExpirationDelaySec;
    private DataSourceCategoryDto category;
    /**
     * Each parameter declaration is written with ParameterSerializer, while the map itself keeps
     * insertion order.
     */
    @JsonSerialize(contentUsing = ParameterSerializer.class)
    private Map<String, ParameterDeclaration> parameters = new LinkedHashMap<>();

    public DataSourceDeclarationDto(DataSourceDeclaration declaration) {
        this.id = declaration.getId();
        this.type = declaration.getType();
        this.name = declaration.getName();
        this.description = declaration.getDescription();
        this.operation = declaration.getOperation();
        this.replaceSemicolonsChar = declaration.getReplaceSemicolonsChar();
        this.allowCache = declaration.getAllowCache();
        this.cacheExpirationDelaySec = declaration.getCacheExpirationDelaySec();
        // A missing category stays null instead of becoming an empty DTO.
        this.category = declaration.getCategory() != null ? new DataSourceCategoryDto(declaration.getCategory()) : null;
        // The map is copied, so later changes to the DTO's parameters do not reach the entity; a
        // null parameter map throws NullPointerException here.
        this.parameters = new LinkedHashMap<>(declaration.getParameters());
    }

    /**
     * The declarations grouped by their type (data source id).
     */
    public static MultiMap asMap(List<DataSourceDeclarationDto> declarations) {
        // MultiValueMap keeps every value put under a key, so two declarations of the same type
        // end up together under that key instead of the second replacing the first.
        MultiMap map = new MultiValueMap();
        for (DataSourceDeclarationDto declaration : declarations) {
            map.put(declaration.getType(), declaration);
        }
        return map;
    }
}
