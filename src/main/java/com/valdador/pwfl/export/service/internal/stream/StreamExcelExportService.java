/*
 * Writes a streamed export model as a one-sheet .xlsx file using POI's streaming SXSSF workbook.
 * The output is a styled header row, one row per model row, and auto-sized columns. The sheet is
 * named from the model title. With checkTextAsNumber set, plain decimal strings become numeric
 * cells; otherwise every value is text, and columns typed string are marked as string cells.
 * Temporary files are disposed after writing, and the caller's stream is closed.
 */
package com.valdador.pwfl.export.service.internal.stream;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.stream.StreamExportColumn;
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.model.stream.StreamExportRow;

import java.io.OutputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.springframework.stereotype.Service;

@Service
public class StreamExcelExportService implements AbstractStreamExportService {

	@Override
	@SneakyThrows
	public <T> void export(StreamExportModel<T> model, OutputStream outputStream, boolean checkTextAsNumber) {
		try (SXSSFWorkbook workbook = new SXSSFWorkbook()) {
			try {
				buildExcel(model, workbook, checkTextAsNumber);
				// This closes the caller's outputStream once the workbook is written, so callers
				// cannot write to it afterwards.
				try (OutputStream stream = outputStream) {
					workbook.write(stream);
				}
			} finally {
				// dispose deletes SXSSF's temporary files even when building or writing fails.
				workbook.dispose();
			}
		}

	}

	@Override
	public boolean supports(ExportExtension extension) {
		return extension == ExportExtension.EXCEL;
	}

	private <T> void buildExcel(StreamExportModel<T> model, SXSSFWorkbook workbook, boolean checkTextAsNumber) {
		SXSSFSheet sheet = workbook.createSheet();
		// Tracking must start before rows are written, since SXSSF can only size columns from rows
		// it saw while they were still in memory.
		sheet.trackAllColumnsForAutoSizing();
		// createSafeSheetName replaces characters Excel forbids and cuts the name to Excel's
		// sheet-name length limit.
		workbook.setSheetName(workbook.getSheetIndex(sheet), WorkbookUtil.createSafeSheetName(model.getTitle()));

		createHeaderRow(model, workbook, sheet);
		createDataRows(model, workbook, sheet, checkTextAsNumber);
		autoSizeColumns(model, sheet);
	}

	private <T> void createHeaderRow(StreamExportModel<T> model, SXSSFWorkbook workbook, SXSSFSheet sheet) {
		CellStyle headerCellStyle = createHeaderCellStyle(workbook);
		SXSSFRow row = sheet.createRow(0);
		List<StreamExportColumn<T>> columns = model.getColumns();
		for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
			createHeaderCell(row, columnIndex, columns.get(columnIndex).getName(), headerCellStyle);
		}
	}

	private void createHeaderCell(SXSSFRow row, Integer columnIndex, String value, CellStyle headerCellStyle) {
		SXSSFCell itemCell = row.createCell(columnIndex);
		itemCell.setCellStyle(headerCellStyle);
		itemCell.setCellValue(new XSSFRichTextString(value));
	}

	private <T> void createDataRows(StreamExportModel<T> model, SXSSFWorkbook workbook, SXSSFSheet sheet, boolean checkTextAsNumber) {
		CellStyle cellStyle = createCellStyle(workbook);
		int rowIndex = 0;
		for (StreamExportRow dataRow : model) {
			// Data rows start at sheet row 1, because row 0 holds the header.
			SXSSFRow outputRow = sheet.createRow(rowIndex + 1);
			createDataRow(model, dataRow, outputRow, cellStyle, checkTextAsNumber);
			rowIndex++;

		}
	}

	private <T> void createDataRow(StreamExportModel<T> model, StreamExportRow dataRow, SXSSFRow outputRow, CellStyle cellStyle, boolean checkTextAsNumber) {
		List<String> values = dataRow.getValues();
		// Cells follow the row's values, and createCell looks up the column by the same index, so
		// a row needs no more values than the model has columns.
		for (int columnIndex = 0; columnIndex < values.size(); columnIndex++) {
			String value = values.get(columnIndex);
			createCell(model, outputRow, columnIndex, value, cellStyle, checkTextAsNumber);
		}
	}

	private void createCell(StreamExportModel<?> model, SXSSFRow row, Integer columnIndex, String value, CellStyle cellStyle, boolean checkTextAsNumber) {
		SXSSFCell itemCell = row.createCell(columnIndex);

		StreamExportColumn<?> streamExportColumn = model.getColumns().get(columnIndex);

		setItemCellValue(streamExportColumn.getType(), itemCell, value, checkTextAsNumber);
		itemCell.setCellStyle(cellStyle);
	}

	private void setItemCellValue(String type, SXSSFCell itemCell, String value, boolean checkTextAsNumber) {
		// Truncated to Excel 2007's maximum cell text length; this truncated original text is what
		// every text branch writes.
		String text = StringUtils.left(value, SpreadsheetVersion.EXCEL2007.getMaxTextLength());
		if(!checkTextAsNumber) {
			itemCell.setCellValue(new XSSFRichTextString(text));
			if(StringUtils.isNotBlank(type)) {
				Optional<CellType> cellType = resolveColumnType(type);
				// setCellType is applied after the value is set, and only string and string[] map
				// to a type, so other column types leave the cell as it is.
				cellType.ifPresent(itemCell::setCellType);
			}
		} else {
			// Commas become dots and spaces are dropped, e.g. "1 234,5" becomes "1234.5".
			String replacedValue = value.replace(",", ".").replace(" ", "");
			if (NumberUtils.isCreatable(replacedValue)) {
				// Only plain decimals of up to 16 characters become numbers: an optional minus
				// sign, no leading zeros and an optional fraction. So "1234.5" is numeric, while
				// "007" and "1e5" pass isCreatable but stay text.
				if(replacedValue.matches("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?$") && replacedValue.length() <= 16){
					Number number = (Number) getNumberClassObject(replacedValue);
					itemCell.setCellValue(number.doubleValue());
				} else {
					itemCell.setCellValue(new XSSFRichTextString(text));
				}
			} else {
				itemCell.setCellValue(new XSSFRichTextString(text));
			}
		}
	}

	private Optional<CellType> resolveColumnType(String type) {
		if(type.equalsIgnoreCase("string") || type.equalsIgnoreCase("string[]")) {
			return Optional.of(CellType.STRING);
		}
		return Optional.empty();
	}


	/**
	 * Tries Integer, then Long, then Double, then Float, e.g. "42" gives an Integer and
	 * "12345678901" gives a Long. Any string passing the caller's decimal check parses as a
	 * Double, so the caller always receives a Number.
	 */
	private Object getNumberClassObject(String sTest) {
		try {
			Integer.parseInt(sTest);
			return new Integer(sTest);
		} catch(NumberFormatException nfe1) {
			try {
				Long.parseLong(sTest);
				return new Long(sTest);
			} catch(NumberFormatException nfe2) {
				try {
					Double.parseDouble(sTest);
					return new Double(sTest);
				} catch(NumberFormatException nfe3) {
					try {
						Float.parseFloat(sTest);
						return new Float(sTest);
					} catch(NumberFormatException nfe4) {
						// isn't a number
						return sTest;
					}
				}
			}
		}

	}

	private CellStyle createHeaderCellStyle(SXSSFWorkbook workbook) {
		CellStyle style = workbook.createCellStyle();
		// With FINE_DOTS, the background colour shows between the pattern dots.
		style.setFillPattern(FillPatternType.FINE_DOTS);
		style.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.BLUE_GREY.getIndex());
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);

		Font font = workbook.createFont();
		font.setBold(true);
		font.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
		style.setFont(font);

		return style;
	}

	private CellStyle createCellStyle(SXSSFWorkbook workbook) {
		CellStyle style = workbook.createCellStyle();
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		return style;
	}

	/**
	 * Sizes indices 0 to columns.size() inclusive; 3 columns size indices 0, 1, 2 and 3. This runs
	 * after all rows are written, so tracking covers every row.
	 */
	private <T> void autoSizeColumns(StreamExportModel<T> model, SXSSFSheet sheet) {
		Integer columnsCount = 1 + model.getColumns().size();
		IntStream.range(0, columnsCount).forEach(sheet::autoSizeColumn);
	}

}
