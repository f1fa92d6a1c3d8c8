package com.valdador.pwfl.datasource.transfer;

import java.util.List;

/**
 * Given by a plugin (module "data-source-configuration-transfer"): how the parameter values of its
 * data source types are rewritten when declarations are exported to, or imported from, another
 * system.
 */
public interface DataSourceConfigurationTransferProvider {

    List<DataSourcePropertiesMappings> getPropertiesMappings();

}
