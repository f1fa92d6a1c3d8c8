/*
 * Defines the contract for a format writer: it reports which extension it handles and writes a
 * whole export model to the given output stream.
 */
package com.valdador.pwfl.export.service.internal;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.OutputStream;

public interface AbstractExportService {

    public void export(ExportModel model, OutputStream outputStream, boolean checkTextAsNumber);
    public boolean supports(ExportExtension extension);
}
