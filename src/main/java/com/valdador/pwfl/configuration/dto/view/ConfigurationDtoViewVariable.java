/*
 * One variable column of a view with its filter values, sort type, position and flags such as
 * active and uppercase; every field, including position, is a String.
 */
package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: view variable.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewVariable extends ConfigurationDtoConfigObject {

    private String name;
    private String value;
    private String value2;
    private String sortType;
    private String position;
    private String active;
    private String uppercase;
    private String searchMode;
    private String showFilter;
    private String disableFilter;
}
