/*
 * Pairs a mapping key with the SystemMappingsProvider that supplies its property mappings; it can
 * be built only through its all-arguments constructor.
 */
package com.valdador.pwfl.plugin.modules.configurationTransfer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ConfigurationTransferMappingsDefinition {
    private String mappingKey;
    private SystemMappingsProvider provider;
}
