/*
 * Mutable holder for a data source declaration and its input and output parameter sets;
 * ConstructorProperties binds the all-args constructor arguments by these names.
 */
package com.valdador.pwfl.datasource;

import java.beans.ConstructorProperties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"declaration","inputParameters", "outputParameters"})))
public class DataSourceDto {

    private DataSourceDeclarationDto declaration;
    private Set<DataSourceParameter> inputParameters;
    private Set<DataSourceParameter> outputParameters;
}
