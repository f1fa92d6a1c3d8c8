/*
 * Maps the variables of a saved search view between table objects and DTOs, copying name, both
 * values, sort type, position and the active, uppercase and filter flags field by field. The
 * search mode is the only field whose type changes: it leaves as a string and comes back through
 * SearchMode.getEnum. The list methods convert each element in input order.
 */
package com.valdador.pwfl.configuration.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariable;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoViewVariableConverter {

    public static List<ConfigurationDtoViewVariable> convertToDto(List<AdvanceSearchVariableTable> viewsVars) {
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
        // A null search mode leaves the DTO field unset instead of calling toString on null.
        if(viewsVar.getSearchMode() != null) {
            // toString is used here rather than name(), and convertToEntity passes this same text
            // to SearchMode.getEnum, so the two conversions must agree on the format.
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
        // A DTO without a mode leaves the entity's search mode unset, mirroring the null handling
        // in convertToDto.
        if(dto.getSearchMode() != null) {
            viewVar.setSearchMode(SearchMode.getEnum(dto.getSearchMode()));
        }
        viewVar.setShowFilter(dto.getShowFilter());
        viewVar.setDisableFilter(dto.getDisableFilter());
        return viewVar;
    }

}
