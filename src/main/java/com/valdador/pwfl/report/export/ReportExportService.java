package com.valdador.pwfl.report.export;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.report.exception.ReportNotFoundException;

import java.io.OutputStream;

/**
 * Service for exporting reports to files
 */
public interface ReportExportService {

  /**
   * Exports report identified by the provided id to the given file extension and writes it to the given output stream
   *
   * @param id the id of the report to export
   * @param extension {@link ExportExtension} value denoting requested file type
   * @param outputStream where generated report file will be written
   */
  void exportReport(Long id, ExportExtension extension, OutputStream outputStream) throws ReportNotFoundException;

}
