/*
 * Counts from one import: declarations newly added and existing ones overwritten. Skipped ones
 * appear in neither count.
 */
package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DataSourceImportResult {
    private Integer numberOfImportedSources;
    private Integer numberOfOverwrittenSources;
}
