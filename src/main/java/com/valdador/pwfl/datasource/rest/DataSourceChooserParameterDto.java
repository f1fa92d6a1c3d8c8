/*
 * Bean that carries a parameter's id and name as output-parameter fields, with Lombok-generated
 * constructors, accessors, equality and toString.
 */
package com.valdador.pwfl.datasource.rest;

import com.valdador.pwfl.datasource.DataSourceParameter;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DataSourceChooserParameterDto {
    private String outputParametersId;
    private String outputParametersName;

    /**
     * Copies only the id and name from the given parameter, which must not be null.
     */
    public DataSourceChooserParameterDto(DataSourceParameter parameter) {
        this.outputParametersId = parameter.getId();
        this.outputParametersName = parameter.getName();
    }
}
