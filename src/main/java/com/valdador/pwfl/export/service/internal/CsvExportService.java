/*
 * Writes an export model as UTF-8 CSV: a header of the column names, with repeats made unique,
 * then one record per row index. At each index, values are read across all columns, so every
 * column is expected to hold at least as many rows as the first.
 */
package com.valdador.pwfl.export.service.internal;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.springframework.stereotype.Service;

@Service
public class CsvExportService implements AbstractExportService {

	@Override
	@SneakyThrows
	public void export(ExportModel model, OutputStream outputStream, boolean checkTextAsNumber) {
	        List<ExportColumn> columns = model.getColumns();
	        LinkedList<String> columnNames = columns.stream().map(ExportColumn::getName).collect(Collectors.toCollection(LinkedList::new));
	        // Header names must differ; duplicates get numeric suffixes before the format is
	        // built.
	        columnNames = renameDuplicates(columnNames);
	        
	        // Closing the printer at the end of this block also closes the wrapping writer and the
	        // caller's output stream, which flushes the buffered text.
	        try(CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), CSVFormat.DEFAULT.withHeader(columnNames.toArray(new String[0])));) {
	            
	            // The first column's row count sets how many records are printed.
	            int rowsSize = columns.get(0).getRows().size();
	            for (int i = 0; i < rowsSize; i++) {
	                int index = i;
                    // Column list is re-read for each row; a column shorter than the first throws
                    // IndexOutOfBoundsException here.
                    List<String> row = model.getColumns().stream().map(column -> column.getRows().get(index).getValue()).collect(Collectors.toCollection(LinkedList::new));
                    try {
                        printer.printRecord(row);
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
	            }
	            
	        }
	}
	
    /**
     * Keeps first occurrences as they are and gives each repeat the next free numeric suffix,
     * recording generated names too so they are not handed out again. For example, A, A, A_2, A
     * becomes A, A_2, A_2_2, A_3.
     */
    private LinkedList<String> renameDuplicates(List<String> columnNames) {
        final Map<String, Integer> suffixMap = new HashMap<>();
        return columnNames.stream()
        .map(name -> {
            if (!suffixMap.containsKey(name)) {
                suffixMap.put(name, 1);
                return name;
            }
            int suffix = suffixMap.get(name);
            String modifiedName;
            // Skips suffixes that clash with a name seen earlier in the list: B_2, B, B becomes
            // B_2, B, B_3.
            do {
                modifiedName = name + "_" + (++suffix);
            } while (suffixMap.containsKey(modifiedName));
            suffixMap.put(name, suffix);
            suffixMap.put(modifiedName, 1);
            return modifiedName;
            
        }).collect(Collectors.toCollection(LinkedList::new));
    }

	@Override
	public boolean supports(ExportExtension extension) {
		return extension == ExportExtension.CSV;
	}

}
