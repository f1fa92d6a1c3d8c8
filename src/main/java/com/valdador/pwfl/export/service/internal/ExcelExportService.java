/*
 * Writes an export model as a one-sheet .xlsx workbook using POI's streaming workbook: a styled
 * header row of column names, then one data row per row of the first column, then auto-sized
 * columns. Each cell is stored as text, cut to Excel's per-cell character limit, unless number
 * checking is on and the text, with commas turned into dots and spaces removed, is a plain
 * decimal; such cells hold a numeric value instead. The workbook is written to the caller's
 * stream, which is then closed, and the workbook's temporary files are disposed of.
 */
package com.valdador.pwfl.export.service.internal;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.OutputStream;
import java.util.List;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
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
public class ExcelExportService implements AbstractExportService {
    
    /**
     * Maximum number of characters Excel allows in one cell; a 40000-character value keeps only
     * its first 32767 characters.
     */
    private static final int CELL_CHARACTER_LIMIT = 32767;
    
	@Override
	@SneakyThrows
	public void export(ExportModel model, OutputStream outputStream, boolean checkTextAsNumber) {
		
		// The streaming workbook keeps only a window of recent rows in memory and writes older
		// ones to temporary files.
		try (SXSSFWorkbook workbook = new SXSSFWorkbook();) {
			try {
    			buildExcel(model, workbook, checkTextAsNumber);
    			// Declaring the caller's stream as a resource closes it after the write, so the
    			// caller cannot write to it afterwards.
    			try(OutputStream out = outputStream;){
    				workbook.write(out);
    			}
			} finally {
				// Deletes the temporary files backing flushed rows; it runs even when building or
				// writing throws.
				workbook.dispose();
			}
		}

	}

	@Override
	public boolean supports(ExportExtension extension) {
		return extension == ExportExtension.EXCEL;
	}
	
	private void buildExcel(ExportModel model, SXSSFWorkbook workbook, boolean checkTextAsNumber) {
		
		SXSSFSheet sheet = workbook.createSheet();
        // Tracking must be turned on before rows are written, because rows already flushed out of
        // memory could not otherwise be measured by autoSizeColumn.
        sheet.trackAllColumnsForAutoSizing();
        // createSafeSheetName replaces characters that Excel forbids in sheet names and shortens
        // the title to the allowed length.
        workbook.setSheetName(workbook.getSheetIndex(sheet),
        		WorkbookUtil.createSafeSheetName(model.getTitle()));
        
        createHeaderRow(model, workbook, sheet);
        createDataRows(model, workbook, sheet, checkTextAsNumber);
        autoSizeColumns(model, sheet);
	}

	private void createHeaderRow(ExportModel model, SXSSFWorkbook workbook, SXSSFSheet sheet) {
		CellStyle headerCellStyle = createHeaderCellStyle(workbook);
		SXSSFRow row = sheet.createRow(0);
		List<ExportColumn> columns = model.getColumns();
		for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
			createHeaderCell(row, columnIndex, columns.get(columnIndex).getName(), headerCellStyle);
		}
	}

	private void createHeaderCell(SXSSFRow row, Integer columnIndex, String value, CellStyle headerCellStyle) {
		SXSSFCell itemCell = row.createCell(columnIndex);
		itemCell.setCellStyle(headerCellStyle);
		itemCell.setCellValue(new XSSFRichTextString(value));
	}

	private void createDataRows(ExportModel model, SXSSFWorkbook workbook, SXSSFSheet sheet, boolean checkTextAsNumber) {
		CellStyle cellStyle = createCellStyle(workbook);
		int dataSize = model.getColumns().get(0).getRows().size();
		for (int dataIndex = 0; dataIndex < dataSize; dataIndex++) {
			// Sheet row 0 holds the header, so model row 0 goes to sheet row 1.
			SXSSFRow row = sheet.createRow(dataIndex + 1);
			createDataRow(dataIndex, model, row, cellStyle, checkTextAsNumber);
		}
	}

	private void createDataRow(int rowIndex, ExportModel model, SXSSFRow row, CellStyle cellStyle, boolean checkTextAsNumber) {
		for (int columnIndex = 0; columnIndex < model.getColumns().size(); columnIndex++) {
			ExportColumn column = model.getColumns().get(columnIndex);
			String value = column.getRows().get(rowIndex).getValue();
			createCell(row, columnIndex, value, cellStyle, checkTextAsNumber);
		}
	}

	private void createCell(SXSSFRow row, Integer columnIndex, String value, CellStyle cellStyle, boolean checkTextAsNumber) {
		SXSSFCell itemCell = row.createCell(columnIndex);
		setItemCellValue(itemCell, value, checkTextAsNumber);
		itemCell.setCellStyle(cellStyle);
	}
	
	/**
	 * With checking on, "1 234,5" becomes "1234.5" and is stored as the number 1234.5, while
	 * "1,234.5" becomes "1.234.5", fails the test, and is stored as the original text.
	 */
	private void setItemCellValue(SXSSFCell itemCell, String value, boolean checkTextAsNumber) {
	    if (!checkTextAsNumber) {
	        String exportValue = value.length() > CELL_CHARACTER_LIMIT ? value.substring(0, CELL_CHARACTER_LIMIT) : value;
            itemCell.setCellValue(new XSSFRichTextString(exportValue));
	        return;
	    }
	    // Commas are treated as decimal separators and spaces as grouping, so both are normalised
	    // before the number test; the text fallback below still uses the original value.
	    String replacedValue = value
                .replace(",", ".")
                .replace(" ", "");
	    // Only plain decimals up to 16 characters become numbers; forms such as "007", "1e5" or
	    // "0x1F" stay text, as does anything over 16 characters. Text that is not a number is
	    // cut to the cell character limit.
	    if (NumberUtils.isCreatable(replacedValue) && replacedValue.matches("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?$") && replacedValue.length() <= 16) {
            // The checks above guarantee that a Number comes back here; it is widened to double
            // because cells store all numbers as doubles.
            Number number = (Number) getNumberClassObject(replacedValue);
            itemCell.setCellValue(number.doubleValue());
        } else {
            String exportValue = value.length() > CELL_CHARACTER_LIMIT ? value.substring(0, CELL_CHARACTER_LIMIT) : value;
            itemCell.setCellValue(new XSSFRichTextString(exportValue));
        }
	}
	
	/**
	 * Tries int, then long, then double, then float, returning the first type that parses, or the
	 * string itself if none does; "42" gives an Integer, "3000000000" a Long and "2.5" a Double.
	 */
	private Object getNumberClassObject(String sTest) {
	    try {
	        Integer.parseInt(sTest);
	        return new Integer(sTest);
	    }catch (NumberFormatException nfe1){
	        try {
	            Long.parseLong(sTest);
	            return new Long(sTest);
	        }catch (NumberFormatException nfe2) {
	            try {
	                Double.parseDouble(sTest);
	                return new Double(sTest);
	            }catch (NumberFormatException nfe3){
	                try{
	                    Float.parseFloat(sTest);
	                    return new Float(sTest);
	                }catch (NumberFormatException nfe4){
	                    return sTest;
	                }
	            }
	        }
	    }
	}

	/**
	 * Header cells get centred, bold white text over a fine-dotted blue-grey fill.
	 */
	private CellStyle createHeaderCellStyle(SXSSFWorkbook workbook) {
		CellStyle style = workbook.createCellStyle();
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

	/**
	 * Created once in createDataRows and shared by every data cell.
	 */
	private CellStyle createCellStyle(SXSSFWorkbook workbook) {
		CellStyle style = workbook.createCellStyle();
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		return style;
	}
	

	private void autoSizeColumns(ExportModel model, SXSSFSheet sheet) {

		// Auto-sizes one index past the model's last column, so a model with 3 columns has indices
		// 0 through 3 sized.
		int columnsCount = 1 + model.getColumns().size();
        IntStream.range(0, columnsCount).forEach(sheet::autoSizeColumn);
	}

}
