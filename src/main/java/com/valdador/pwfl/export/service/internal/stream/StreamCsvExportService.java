/*
 * Writes a streamed export model as UTF-8 CSV: a header line of column names, renamed to be
 * unique, then one record per row the model yields when iterated. Values are printed as given, and
 * CSVFormat.DEFAULT handles quoting.
 */
package com.valdador.pwfl.export.service.internal.stream;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.model.stream.StreamExportRow;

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
public class StreamCsvExportService implements AbstractStreamExportService {

	@Override
	@SneakyThrows
	public <T> void export(StreamExportModel<T> model, OutputStream outputStream, boolean checkTextAsNumber) {
		List<StreamExportColumn<T>> columns = model.getColumns();
		LinkedList<String> columnNames = columns.stream().map(StreamExportColumn::getName)
				.collect(Collectors.toCollection(LinkedList::new));
		// Duplicate names get suffixes, e.g. [a, a, a_2] becomes [a, a_2, a_2_2].
		columnNames = renameDuplicates(columnNames);
		// The writer uses UTF-8, and closing the printer also closes the given stream.
		try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8),
				CSVFormat.DEFAULT.withHeader(columnNames.toArray(new String[0])))) {
			for (StreamExportRow dataRow : model) {
				List<String> row = dataRow.getValues();
				try {
					printer.printRecord(row);
				} catch (IOException ex) {
					// Wraps the checked IOException because the record is printed inside the loop;
					// a failed write ends the export.
					throw new RuntimeException(ex);
				}
			}
		}
	}

	/**
	 * suffixMap holds, for each base name, the last suffix used, and each generated name as taken.
	 * The do-while skips names that already exist, e.g. [a_2, a, a] becomes [a_2, a, a_3] because
	 * a_2 is already taken.
	 */
	private LinkedList<String> renameDuplicates(List<String> columnNames) {
		Map<String, Integer> suffixMap = new HashMap<>();
		return columnNames.stream().map(name -> {
			if (!suffixMap.containsKey(name)) {
				suffixMap.put(name, 1);
				return name;
			} else {
				int suffix = suffixMap.get(name);
				String modifiedName;
				do {
					suffix++;
					modifiedName = name + "_" + suffix;
				} while (suffixMap.containsKey(modifiedName));

				suffixMap.put(name, suffix);
				suffixMap.put(modifiedName, 1);
				return modifiedName;
			}
		}).collect(Collectors.toCollection(LinkedList::new));
	}

	@Override
	public boolean supports(ExportExtension extension) {
		return extension == ExportExtension.CSV;
	}

}
