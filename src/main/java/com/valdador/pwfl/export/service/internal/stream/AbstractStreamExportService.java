/*
 * Contract for services writing a streamed export model to an output stream; supports picks the
 * implementation per format.
 */
package com.valdador.pwfl.export.service.internal.stream;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportModel;

import java.io.OutputStream;

public interface AbstractStreamExportService {

	<T> void export(StreamExportModel<T> model, OutputStream out, boolean checkTextAsNumber);

	boolean supports(ExportExtension extension);
}
