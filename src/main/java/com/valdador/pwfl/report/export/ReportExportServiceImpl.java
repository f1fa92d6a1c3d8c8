/*
 * Exports a stored report to a requested file type and writes the file to the caller's stream. The
 * report's type picks the path. Jasper reports are compiled from their definition, filled over the
 * current Hibernate JDBC connection and written as PDF, XLSX or CSV, with an audit entry logged on
 * success and on failure. Every other report is executed as a query, and its rows go through the
 * generic export service, titled with the report's translated name.
 */
package com.valdador.pwfl.report.export;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportVariableTableWrapper;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.report.search.ReportExecutorService;
import com.valdador.pwfl.report.search.ReportResultRow;
import com.valdador.pwfl.report.search.ReportResults;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ReportExportServiceImpl implements ReportExportService {

  private final ReportService reportService;
  private final ReportExecutorService reportExecutorService;
  private final ExportService exportService;
  private final MessageHelperBean messageHelper;

  @Override
  public void exportReport(Long reportId, ExportExtension extension, OutputStream outputStream) throws ReportNotFoundException {
    ReportsTableWrapper report = getReport(reportId);
    // Comparing from the literal means a null report type falls through to the view export instead
    // of throwing.
    if ("jasper".equals(report.getReportType())) {
      exportJasperReport(report, extension, outputStream);
    } else {
      exportViewReport(reportId, extension, outputStream);
    }
  }

  private void exportViewReport(Long reportId, ExportExtension extension, OutputStream outputStream) {
    ReportResults results = reportExecutorService.executeReport(reportId);
    // Column names and row values are matched by position: the column at index 1 reads
    // row.getValues().get(1), so every row must list its values in column order.
    var columns = IntStream.range(0, results.getColumns().size())
        .mapToObj(index -> StreamExportColumn.<ReportResultRow>builder()
            .name(results.getColumns().get(index))
            .valueMapper(row -> row.getValues().get(index).getValue())
            .build())
        .collect(Collectors.toList());
    String reportName = reportService.getReportTranslation(reportId, TranslatedFieldType.NAME);
    var model = StreamExportModel.<ReportResultRow>builder()
        .title(reportName)
        .columns(columns)
        .dataStream(results.getRows().getData().stream())
        .build();
    boolean checkTextAsNumber = SystemProperties.getBoolean(DefinedSystemParameter.CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT);
    exportService.export(model, extension, outputStream, checkTextAsNumber);
  }

  private void exportJasperReport(ReportsTableWrapper report, ExportExtension extension, OutputStream outputStream) {
    // The cast fixes the lambda's target type, and the export runs with the Hibernate-managed JDBC
    // connection, which is later used to fill the report.
    TransactionWrapper.get().doInHibernateJdbcConnection((TransactionWrapper.JdbcRunnable) connection -> exportJasperReport(report, extension, outputStream, connection));
  }

  private void exportJasperReport(ReportsTableWrapper report, ExportExtension extension, OutputStream outputStream, Connection connection) {
    // The audit builder is started before any work, so its start time covers compiling, filling
    // and writing.
    ManualAuditBuilder manualAuditBuilder = ManualAuditBuilder.getInstance()
      .type(AuditTypes.AUDIT_EXPORT)
      .username(SessionUtils.getLoggedUserName())
      .started(new Date());

    // These params feed only the audit entry; the report receives its own parameter map below.
    Map<String, Object> params = new HashMap<>();
    params.put("fileExtension", extension.getExtension());

    try {
      String reportName = reportService.getReportTranslation(report.getId(), TranslatedFieldType.NAME);
      // If the name lookup throws, the failure audit carries only fileExtension in its params.
      params.put("exportTitle", reportName);

      String reportPath = report.getReportDefinitionPath();
      Map<String, Object> reportParameters = getJasperReportParameters(report.getId());

      // The definition is compiled from its path on every export; nothing here caches the compiled
      // report.
      JasperReport jasperReport = JasperCompileManager.compileReport(reportPath);
      JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, reportParameters, connection);

      switch(extension) {
        case PDF:
          exportJasperReportToPDF(jasperPrint, outputStream);
          break;
        case EXCEL:
          exportJasperReportToXLS(jasperPrint, outputStream);
          break;
        case CSV:
          exportJasperReportToCSV(jasperPrint, outputStream);
          break;
        // An unsupported type throws inside the try, so it is also audited as a failure and
        // rethrown wrapped in ServiceException.
        default:
          throw new IllegalArgumentException(messageHelper.getMessage("Raporty_Jasper_nie_wspieraja_eksportu_do_pliku_o_podanym_typie", new Object[]{extension.getExtension()}));
      }

      manualAuditBuilder
              .success(true)
              .stopped(new Date())
              .params(params).build().log();

    } catch (Exception e) { // Can throw JRException or IOException
      // Any exception, including JRException, IOException and the unsupported-type error, logs a
      // failed audit with its stop time and is rethrown as ServiceException with the original
      // cause.
      manualAuditBuilder
              .success(false)
              .stopped(new Date())
              .params(params).build().log();

      throw new ServiceException(messageHelper.getMessage("Blad_podczas_eksportowania_raportu_jasper", new Object[]{report.getId()}), e);
    }
  }

  /**
   * Only report variables whose sort type is "username" get a value: the logged-in user's name,
   * keyed by the variable name. Other variables are not set here, and a report without such
   * variables gets an empty map.
   */
  private Map<String, Object> getJasperReportParameters(Long reportId) {
    Map<String, Object> parameters = new HashMap<>();

    List<ReportVariableTableWrapper> variables = reportService.getVariablesInReport(reportId);

    for(ReportVariableTableWrapper variable : variables) {
      if(variable.getSortType().equals("username")) {
        parameters.put(variable.getName(), SessionUtils.getLoggedUserName());
      }
    }

    return parameters;
  }

  private void exportJasperReportToPDF(JasperPrint jasperPrint, OutputStream outputStream) throws JRException, IOException {
    // The whole PDF is built in memory as a byte array and then copied to the stream.
    byte[] bytes = JasperExportManager.exportReportToPdf(jasperPrint);
    IOUtils.write(bytes, outputStream);
  }

  private void exportJasperReportToXLS(JasperPrint jasperPrint, OutputStream outputStream) throws JRException {
    JRXlsxExporter exporterXLS = new JRXlsxExporter();

    exporterXLS.setExporterInput(new SimpleExporterInput(jasperPrint));
    exporterXLS.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));

    SimpleXlsxReportConfiguration reportConfiguration = new SimpleXlsxReportConfiguration();
    // All pages go onto one sheet and empty space between rows is removed. Cell types are detected
    // from their values, and the white page background is dropped.
    reportConfiguration.setOnePagePerSheet(false);
    reportConfiguration.setRemoveEmptySpaceBetweenRows(true);
    reportConfiguration.setDetectCellType(true);
    reportConfiguration.setWhitePageBackground(false);
    exporterXLS.setConfiguration(reportConfiguration);

    exporterXLS.exportReport();
  }

  private void exportJasperReportToCSV(JasperPrint jasperPrint, OutputStream outputStream) throws JRException {
    JRCsvExporter exporterCSV = new JRCsvExporter();

    exporterCSV.setExporterInput(new SimpleExporterInput(jasperPrint));
    // CSV is written as text through a writer-based output that wraps the stream, unlike the
    // byte-based output used for XLSX.
    exporterCSV.setExporterOutput(new SimpleWriterExporterOutput(outputStream));
    exporterCSV.exportReport();
  }

  private ReportsTableWrapper getReport(Long reportId) throws ReportNotFoundException {
    // The id is passed to the lookup as a string, and a null result becomes a
    // ReportNotFoundException with a localized message naming the id.
    return Optional.ofNullable(reportService.getReport(String.valueOf(reportId)))
        .orElseThrow(() -> new ReportNotFoundException(messageHelper.getMessage("Raport_o_podanym_id_nie_istnieje", new Object[]{reportId})));
  }

}
