/*
 * Reads a data file into a list of rows, each row a map from column name to a trimmed string
 * value. getDataFromFile chooses a reader from the file's extension. XLS files go to a jxl reader
 * that finds each column by its header text in the first sheet. CSV and TXT files go to a line
 * reader that maps tokens to columns by position. TXT files always skip one header line and are
 * read as UTF-8, whatever the caller passes for those two settings.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

class FileUtils {

    static List<Map<String, String>> getDataFromFile(File file, List<ColumnDefinition> columns, String csvDelimiter, boolean hasHeader, String encoding)
            throws IOException, BiffException {

        // The extension is matched ignoring case, so "rows.Csv" selects CSV. An extension with no
        // matching constant gives null, and switching on null throws NullPointerException.
        FileExtension extension = EnumUtils.getEnumIgnoreCase(FileExtension.class,
                FilenameUtils.getExtension(file.getName()));

        return switch (extension) {
            case XLS -> getDataFromXls(file, columns);
            case CSV -> getDataFromTxtFile(file, columns, csvDelimiter, hasHeader, encoding);
            case TXT -> getDataFromTxtFile(file, columns, csvDelimiter, true, null);
        };
    }

    private static List<Map<String, String>> getDataFromTxtFile(File file, List<ColumnDefinition> columns, String csvDelimiter,
                                                                boolean hasHeader, String encoding) throws IOException {

        // A null or blank encoding falls back to UTF-8. An unknown charset name makes
        // Charset.forName throw before the file is opened.
        Charset charset = StringUtils.isNotBlank(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;

        // The stream is fully collected inside the try block, so the reader is closed only after
        // every line has been read.
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), charset)) {
            return reader.lines()
                    .skip(hasHeader ? 1 : 0)
                    .map(line -> line.split(csvDelimiter, columns.size()))
                    .map(tokens -> {
                        Map<String, String> row = new HashMap<>();
                        for (int i = 0; i < columns.size(); i++) {
                            ColumnDefinition column = columns.get(i);
                            // A short line still yields every column: with three columns, the line
                            // "a" gives "a", "", "". Values are stripped of leading and trailing
                            // whitespace.
                            String value = !(i >= tokens.length) && tokens[i] != null ? tokens[i].strip() : "";
                            row.put(column.getName(), value);
                        }
                        return row;
                    })
                    .collect(Collectors.toList());
        }
    }

    /**
     * Only the first sheet is read. Row 0 is the header, and data starts at row 1.
     */
    private static List<Map<String, String>> getDataFromXls(File file, List<ColumnDefinition> columns)
            throws BiffException, IOException {

        WorkbookSettings workbookSettings = new WorkbookSettings();
        workbookSettings.setEncoding("UTF-8");

        Workbook workbook = Workbook.getWorkbook(file, workbookSettings);
        try {
            Sheet sheet = workbook.getSheet(0);

            Map<String, Integer> header = new HashMap<>();
            // Every header cell of the first row is looked at, so a column is found wherever it
            // is placed.
            for (int i = 0; i < sheet.getColumns(); i++) {
                String cell = sheet.getCell(i, 0).getContents();
                // If two header cells hold the same text, the later column index wins.
                header.put(cell, i);
            }

            List<Map<String, String>> results = new ArrayList<>();

            for (int i = 1; i < sheet.getRows(); i++) {
                Map<String, String> row = new HashMap<>();
                for (ColumnDefinition column : columns) {
                    // Unlike the text reader, a column missing from the header is left out of the
                    // row instead of being set to "".
                    if (header.containsKey(column.getName())) {
                        String cellContent = sheet.getCell(header.get(column.getName()), i).getContents();
                        if (cellContent != null) {
                            row.put(column.getName(), cellContent.trim());
                        }
                    }
                }
                // Every data row is added, even when none of its columns matched and the map is
                // empty.
                results.add(row);
            }

            return results;
        } finally {
            // Closing in finally releases the workbook even when reading a cell throws.
            workbook.close();
        }
    }

}
