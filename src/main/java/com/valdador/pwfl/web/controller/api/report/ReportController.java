/*
 * Streams a report export as a file download after checking that the current user may access the
 * report. The requested extension is resolved to an ExportExtension before any response header is
 * set, and the export service then writes the file straight into the servlet output stream.
 * Missing reports and unsupported extensions become 404 and 400 replies with a message body.
 */
package com.valdador.pwfl.web.controller.api.report;

import com.talrarex.util.reports.ReportPermissions;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.extension.ExportExtensionValueNotFound;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.report.exception.ReportNotFoundException;
import com.valdador.pwfl.report.export.ReportExportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("report")
@Api(tags = "report")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ReportController {

    private static final Logger log = LoggerFactory.getLogger(ReportController.class);
    private final ReportExportService reportExportService;
    private final MessageHelperBean messageHelper;


    @GetMapping("{reportId}/export/{extension}")
    @ApiOperation(value = "Export report", notes = "Exports the specified report in the requested file format")
    public ResponseEntity<?> exportReport(
            HttpServletResponse response,
            @ApiParam(value = "ID of the report to export", required = true) @PathVariable Long reportId,
            @ApiParam(value = "File extension to export the report as (pdf, xlsx, csv)", required = true) @PathVariable String extension
    ) throws IOException {
        String userName = UserContext.current().getUser().getUserName();
        // The report id is passed as a string; when the check fails, 403 is returned before any
        // header or body is written.
        if (!ReportPermissions.reportPermissions(userName, String.valueOf(reportId))) {
            return new ResponseEntity<>(HttpStatus.FORBIDDEN);
        }
        try {
            // This resolves before the headers below, so an unsupported extension throws before
            // any download header is set.
            ExportExtension exportExtension = ExportExtension.getExportExtension(extension);
            // The file name is fixed apart from its extension, for example raport.pdf when
            // getExtension returns pdf.
            String fileName = "raport." + exportExtension.getExtension();
            // The generic binary type together with an attachment disposition makes browsers save
            // the body as a file instead of displaying it.
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName));
            reportExportService.exportReport(reportId, exportExtension, response.getOutputStream());
            // The file has already been written to the servlet stream, so this entity carries only
            // the status.
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (ReportNotFoundException e) {
            log.info(e.getMessage(), e);
            return new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
        } catch (ExportExtensionValueNotFound e) {
            log.info(e.getMessage(), e);
            // Builds the list of accepted values from the enum constant names in lower case, for
            // example constants PDF and CSV give "pdf, csv", and passes it as the only message
            // argument.
            String supportedExtensions = Arrays.stream(ExportExtension.values()).map(Enum::name).map(String::toLowerCase).collect(Collectors.joining(", "));
            return new ResponseEntity<>(messageHelper.getMessage("Podany_typ_pliku_nie_jest_wspierany", new Object[]{supportedExtensions}), HttpStatus.BAD_REQUEST);
        }
    }
}
