/*
 * Converts advanced-search variables between entity and DTO form: name, one or two values, sort
 * type, position and flag settings. Both directions copy the same fields one to one. Only the
 * search mode changes type, from an enum on the entity to text on the DTO.
 */
package com.valdador.pwfl.configuration.converters.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariable;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoViewVariableConverter {

    public static List<ConfigurationDtoViewVariable> convertToDto(List<AdvanceSearchVariableTable> viewsVars){
        return viewsVars.stream()
                .map(ConfigurationDtoViewVariableConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoViewVariable convertToDto(AdvanceSearchVariableTable viewsVar) {
        ConfigurationDtoViewVariable dto = new ConfigurationDtoViewVariable();
                dto.setName(viewsVar.getName());
                dto.setValue(viewsVar.getValue());
                dto.setValue2(viewsVar.getValue2());
                dto.setSortType(viewsVar.getSortType());
                dto.setPosition(viewsVar.getPosition());
                dto.setActive(viewsVar.getActive());
                dto.setUppercase(viewsVar.getUppercase());
                // With no search mode on the entity, the DTO's setter is not called, so the DTO
                // keeps whatever value it starts with instead of getting a text form of null.
                if (viewsVar.getSearchMode() != null) {
                    dto.setSearchMode(viewsVar.getSearchMode().toString());
                }
                dto.setShowFilter(viewsVar.getShowFilter());
                dto.setDisableFilter(viewsVar.getDisableFilter());
        return dto;
    }

    public static List<AdvanceSearchVariableTable> convertToEntity(List<ConfigurationDtoViewVariable> dto) {
        return dto.stream()
                .map(ConfigurationDtoViewVariableConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static AdvanceSearchVariableTable convertToEntity(ConfigurationDtoViewVariable dto) {
        AdvanceSearchVariableTable viewVar = new AdvanceSearchVariableTable();
                viewVar.setName(dto.getName());
                viewVar.setValue(dto.getValue());
                viewVar.setValue2(dto.getValue2());
                viewVar.setSortType(dto.getSortType());
                viewVar.setPosition(dto.getPosition());
                viewVar.setActive(dto.getActive());
                viewVar.setUppercase(dto.getUppercase());
                // Mirrors the guard in convertToDto: a DTO without a search mode leaves the
                // entity's mode unset, and only text that is present is passed to
                // SearchMode.getEnum.
                if (dto.getSearchMode() != null) {
                    viewVar.setSearchMode(SearchMode.getEnum(dto.getSearchMode()));
                }
                viewVar.setShowFilter(dto.getShowFilter());
                viewVar.setDisableFilter(dto.getDisableFilter());
        return viewVar;
    }
}
