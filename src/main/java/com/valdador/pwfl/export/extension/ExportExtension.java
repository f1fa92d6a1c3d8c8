/*
 * Export file formats, each carrying its lowercase file extension.
 */
package com.valdador.pwfl.export.extension;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum ExportExtension {
    CSV("csv"), EXCEL("xlsx"), PDF("pdf");

    private String extension;

    public static ExportExtension getExportExtension(String exportExtension) {
        try {
            // Matching uses the constant name, ignoring case, not the extension: "excel" gives
            // EXCEL but "xlsx" fails. Null or unknown input is rethrown as
            // ExportExtensionValueNotFound.
            return ExportExtension.valueOf(exportExtension.toUpperCase());
        } catch (Exception e) {
            throw new ExportExtensionValueNotFound("Export extension value not found", e);
        }
    }
}
