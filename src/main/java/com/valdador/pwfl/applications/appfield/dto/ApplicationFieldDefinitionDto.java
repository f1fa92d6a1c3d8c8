/*
 * Mutable Lombok data object describing one field definition, usable through setters, either
 * constructor or the builder; its select options and table columns are held as lists of the
 * neighbouring option and column objects.
 */
package com.valdador.pwfl.applications.appfield.dto;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.enums.FieldType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Definicja pola obiektu aplikacji (z konfiguracja, opcjami wyboru i kolumnami tabeli).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApplicationFieldDefinitionDto {

    private Long id;
    private String name;
    private String label;
    private FieldType fieldType;
    private boolean required;
    private ApplicationFieldConfig config;
    @Builder.Default
    private List<ApplicationFieldSelectOptionDto> selectOptions = new ArrayList<>();
    @Builder.Default
    private List<ApplicationFieldTableColumnDto> tableColumns = new ArrayList<>();

}
