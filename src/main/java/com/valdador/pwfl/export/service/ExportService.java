/*
 * Sends an export request to the first injected format service that supports the requested
 * extension, for either a fully built model or a streamed one. Before delegating, each path
 * prepends an ordinal-number column labelled with the "Lp" message. Failures, including no
 * supporting service, are logged and not rethrown. Outside simulation, an audit record is then
 * written with the start and stop times, the success flag, the extension, the title and the
 * model's column names at that point.
 */
package com.valdador.pwfl.export.service;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.model.ExportRow;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.service.internal.AbstractExportService;
import com.valdador.pwfl.export.service.internal.stream.AbstractStreamExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ExportService {

    /**
     * Every bean implementing the interface is injected; list order decides which one wins when
     * several support the same extension, since the first match is used.
     */
    @Autowired
    private List<AbstractExportService> exportServices;

    @Autowired
    private List<AbstractStreamExportService> streamExportServices;

	/**
	 * Exports passed data in the format of the given extension. Names of sheet and columns are in
	 * {@link ExportModel}.
	 * 
	 * @param model
	 * @param extension
	 * @param outputStream
	 */
	public void export(ExportModel model, ExportExtension extension, OutputStream outputStream) {
		export(model, extension, outputStream, false);
	}
	
	/**
	 * checkTextAsNumber is passed through unchanged to the chosen service; the Excel service, for
	 * example, uses it to store numeric-looking text as numbers.
	 */
	public void export(ExportModel model, ExportExtension extension, OutputStream outputStream, boolean checkTextAsNumber) {
	    final Date started = new Date();
	    boolean isSuccess = false;
	    try {
    		// Mutates the caller's model, so its column list starts with the ordinal column from
    		// here on, and exporting the same model again would prepend a second one.
    		fillOrdinalNumberColumn(model);
    		// If no service supports the extension, a bare RuntimeException is thrown and, like
    		// any other export failure, lands in the catch below.
    		exportServices.stream()
    			.filter(service -> service.supports(extension))
    			.findFirst()
    			.orElseThrow(RuntimeException::new)
    			.export(model, outputStream, checkTextAsNumber);
    		isSuccess = true;
	    } catch (Exception e) {
	        log.error("", e);
	    }
	    // The audit is skipped in simulation mode and is otherwise written whether or not the
	    // export succeeded.
	    if (!SimulationUtils.isInSimulation()) {
            ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_EXPORT)
                .username(SessionUtils.getLoggedUserName())
                .success(isSuccess)
                .params(createExportAuditParams(model, extension))
                .started(started)
                .stopped(new Date())
                .build()
                .log();
	    }
		
	}
	
	private void fillOrdinalNumberColumn(ExportModel model) {
		// The row count comes from the first column, so the model needs at least one column or
		// this throws (caught by export). For example, with 3 rows the new column holds "1", "2"
		// and "3".
		int rowsLength = model.getColumns().get(0).getRows().size();
		
		List<ExportRow> ordinalRows = IntStream.range(1, rowsLength + 1)
			.mapToObj(index -> ExportRow.builder()
					.value(String.valueOf(index))
					.build())
			.collect(Collectors.toList());
		
		// Copied into a new mutable list so that inserting at index 0 works whatever list the
		// model held; the list object passed to setColumns is this copy.
		List<ExportColumn> columns = new LinkedList<ExportColumn>(model.getColumns());
		columns.add(0, ExportColumn.builder()
				.name(MessageHelper.getMessage("Lp"))
				.rows(ordinalRows)
				.build());
		model.setColumns(columns);
	}
	
    /**
     * Column names are joined with ";", so columns named A, B and C give "A;B;C"; after a
     * successful prepend, the ordinal column's name comes first.
     */
    private Map<String, Object> createExportAuditParams(ExportModel exportModel, ExportExtension extension) {
        return ImmutableMap.<String, Object>builder()
                .put("fileExtension", extension.getExtension())
                .put("exportTitle", exportModel.getTitle())
                .put("exportColumns", exportModel.getColumns().stream().map(column -> column.getName()).collect(Collectors.joining(";")))
                .build();
    }
        
    public <T> void export(StreamExportModel<T> model, ExportExtension extension, OutputStream outputStream) {
        export(model, extension, outputStream, false);
    }
    
    /**
     * Mirrors the list-based export for a model whose rows come from a stream, choosing from the
     * stream services instead and using the same audit rules.
     */
    public <T> void export(StreamExportModel<T> model, ExportExtension extension, OutputStream outputStream, boolean checkTextAsNumber) {
        final Date started = new Date();
        boolean isSuccess = false;
        try {
            // Must run before the model is handed on, because the rows are mapped with whatever
            // column list the model holds at iteration time.
            fillOrdinalNumberColumn(model);
            streamExportServices.stream()
                .filter(service -> service.supports(extension))
                .findFirst()
                .orElseThrow(RuntimeException::new)
                .export(model, outputStream, checkTextAsNumber);
            isSuccess = true;
        } catch (Exception e) {
            log.error("", e);
        }
        if (!SimulationUtils.isInSimulation()) {
            ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_EXPORT)
                .username(SessionUtils.getLoggedUserName())
                .success(isSuccess)
                .params(createExportAuditParams(model, extension))
                .started(started)
                .stopped(new Date())
                .build()
                .log();
        }
        
    }

    /**
     * A stream has no row count known up front, so the ordinal comes from a counter kept inside
     * the mapper: each apply call returns the next number, starting at 1.
     */
    private <T> void fillOrdinalNumberColumn(StreamExportModel<T> model) {
        List<StreamExportColumn<T>> columns = new LinkedList<>(model.getColumns());
        columns.add(0, StreamExportColumn.<T>builder()
                .name(MessageHelper.getMessage("Lp"))
                .valueMapper(new Function<T, String>() {
                    // This counter belongs to this one mapper instance and advances on every call,
                    // so the numbering runs 1, 2, 3 only when the mapper is applied once per row
                    // in order, which is what the model's per-element mapping does.
                    int rowIndex = 1;
                    @Override
                    public String apply(T t) {
                        return String.valueOf(rowIndex++);
                    }
                })
                .build());
        model.setColumns(columns);
    }
    
    /**
     * Builds the same audit parameters as the list-based overload, read from the streamed model's
     * title and columns.
     */
    private <T> Map<String, Object> createExportAuditParams(StreamExportModel<T> exportModel, ExportExtension extension) {
        return ImmutableMap.<String, Object>builder()
                .put("fileExtension", extension.getExtension())
                .put("exportTitle", exportModel.getTitle())
                .put("exportColumns", exportModel.getColumns().stream().map(column -> column.getName()).collect(Collectors.joining(";")))
                .build();
    }
    
}
