/*
 * Reads Excel workbooks with Apache POI into SheetDefinition objects, one per sheet, where each
 * data row becomes a map from column key to CellValue. Every public entry point first builds a
 * workbook through buildWorkbook, which also replaces the shared formula evaluator, and then runs
 * the private readSheet for each selected sheet. readSheet first calls getColumnCount, which reads
 * row 0 as headers, fills the headers and keys arrays and validates them against the sheet's
 * mappings; only then are rows from index 1 read with readRow. Because headers, keys and the
 * evaluator are instance fields rewritten for every sheet, one reader handles one sheet at a time.
 */
package com.valdador.cuf.io.office;

import com.google.common.collect.Lists;
import com.valdador.cuf.exception.CUFServiceException;
import com.valdador.cuf.io.office.model.CellValue;
import com.valdador.cuf.io.office.model.DuplicatedColumnException;
import com.valdador.cuf.io.office.model.ImportSheetDefinition;
import com.valdador.cuf.io.office.model.SheetDefinition;
import com.valdador.cuf.io.office.model.reader.ValueReader;
import com.valdador.cuf.io.office.model.reader.ValueReaderResolver;
import com.valdador.cuf.util.ContextLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;

/**
 * <p>Klasa wczytująca pliki Excela</p>
 * <p>Wczytywane dane są zapisywane do modelu SheetDefinition</p>
 * <p>SheetDefinition zawiera strukturę danych (nagłówki oraz mapę z mapowaniem wartości)</p> 
 *
 */
public class ExcelReader {

    /**
     * Map key used for each column, index-aligned with headers; filled by initKeys from the sheet
     * mappings, or equal to the header text when the sheet has none.
     */
    private String[] keys;
    /**
     * Header texts from row 0 of the sheet currently being read; overwritten for each sheet and
     * passed to the resulting SheetDefinition.
     */
    private String[] headers;
    private static final Logger log = ContextLogger.getLogger(ExcelReader.class);
    /**
     * Evaluator of the most recently built workbook; readRow passes its evaluation of every
     * non-null cell to the value reader.
     */
    private FormulaEvaluator evaluator;
    /**
     * When true, which is the default, rows whose cells are all null or blank text are dropped
     * from the result.
     */
    private boolean skipEmptyRows = true; 
    
	public void setSkipEmptyRows(boolean skipEmptyRows) {
		this.skipEmptyRows = skipEmptyRows;
	}

	/**
	 * <p>Ta metoda wczytuje tylko pierwszą stronę z dokumentu</p>
	 * @param is Arkusz Excela
	 * @return Model zaladowanych danych
	 */
    public SheetDefinition readFirstSheet(InputStream is) {
    	Workbook wb = buildWorkbook(is);
    	Sheet sheet = wb.getSheetAt(0);
    	return readSheet(sheet, new ImportSheetDefinition(sheet.getSheetName()));
    }
    
	/**
	 * Metoda wczytująca dane z arkusza
	 * @param name Nazwa arkusza
	 * @param is Arkusz
	 * @return Model zaladowanych danych
	 */
    public SheetDefinition readSheet(String name, InputStream is) {
    	Workbook wb = buildWorkbook(is);
    	Sheet sheet = wb.getSheet(name);
    	if (sheet == null) {
    		log.error("Brak wymaganej strony: {}", name);
    		throw new CUFServiceException();
    	}
    	return readSheet(sheet, new ImportSheetDefinition(name));
    }
   
    /**
     * <p>Metoda wczytująca te strony arkusza, ktore sa zdefiniowane w przekazanych definicjach</p>
     * <p>Rzuca wyjatek, jesli w arkuszu brakuje zdefiniowanej strony</p>
     * @param importDef Definicje strony, ktora ma byc zaladowana
     * @param is Arkusz
     * @return Model wczytanych danych
     */
    public List<SheetDefinition> read(List<ImportSheetDefinition> importDef, InputStream is) {
		List<String> errors = new ArrayList<>();
		List<SheetDefinition> sheets = new ArrayList<>();
		Workbook wb = buildWorkbook(is);
		for(ImportSheetDefinition def : importDef) {
			String sheetName = def.getName();
			Sheet sheet = wb.getSheet(sheetName);
			// A missing sheet does not stop the loop: all missing names are collected so one
			// failure reports every absent sheet, and the sheets already read are discarded by the
			// throw below.
			if(sheet == null){
				errors.add("Brak wymaganej strony: " + def.getName());
				continue;
			}
			SheetDefinition sheetData = readSheet(sheet, def);
			sheets.add(sheetData);
		}
		if(!errors.isEmpty()){
			log.error("Znaleziona liczba błędów: {}", errors.size());
			for(String error : errors){
				log.error(error);
			}
			throw new CUFServiceException();
		}
		return sheets;
	}
   
    /**
     * <p>Metoda wczytująca wszystkie strony z arkusza</p>
     * @param is Arkusz
     * @return Model wczytanych danych
     */
	public List<SheetDefinition> readAllSheets(InputStream is) {
		List<SheetDefinition> sheets = new ArrayList<>();
		Workbook wb = buildWorkbook(is);
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			String sheetName = wb.getSheetName(i);
			// Each sheet gets a definition built only from its own name; unlike read, the caller
			// supplies no definitions here.
			SheetDefinition sheetData = readSheet(wb.getSheet(sheetName), new ImportSheetDefinition(sheetName));
			sheets.add(sheetData);
		}
		return sheets;
	}

    private Workbook buildWorkbook(InputStream is) {
    	try {
    		// WorkbookFactory detects the file format from the stream; any failure, including an
    		// unreadable format, is wrapped in CUFServiceException.
    		Workbook wb = WorkbookFactory.create(is);
    		// The evaluator must come from the same workbook whose cells readRow evaluates, so it
    		// is replaced on every build.
    		this.evaluator = wb.getCreationHelper().createFormulaEvaluator();
    		return wb;
		} catch (Exception e) {
			throw new CUFServiceException(e);
		}
    }
    
    private SheetDefinition readSheet(Sheet sheet, ImportSheetDefinition importSheet) {
    	log.debug("Sheet name: {}", sheet.getSheetName());
		log.debug("Reading...");
		List<Map<String, CellValue<?>>> data = new ArrayList<>();
    	// Must run before any row is read: it fills headers and keys, which readRow indexes, and
    	// throws ValidationException on header errors.
    	int colCount = getColumnCount(sheet, importSheet);
    	// Row 0 counts towards this number too, so with rows 0 to 4 present the count is 5 and
    	// indexes 1 to 4 are read.
    	int rowCount = sheet.getPhysicalNumberOfRows();
		//firstrow are headers
		int i = 1;
		while(i < rowCount) {
			Row row = sheet.getRow(i);
			// Reading stops at the first missing row, so rows after a gap of entirely absent rows
			// are not returned.
			if(row == null) {
				log.debug("Row {} is null. End reading.", i);
				break;
			} else{
				Map<String, CellValue<?>> rowData = readRow(row, colCount, importSheet);
				if(skipEmptyRows) {
					if(!isEmpty(rowData)) {
						data.add(rowData);
					} else{
						log.debug("Row {} is empty and property 'skipEmptyRows' is true: skipping", i);
					}
				} else{
					data.add(rowData);
				}
			}
			i++;
		}
		log.debug("End reading form Excel. Data size: {}", data.size());
		// headers is the field filled by getColumnCount for this sheet.
		return new SheetDefinition(data, sheet.getSheetName(), headers);
    }
    
    private boolean isEmpty(Map<String, CellValue<?>> row) {
    	for(CellValue<?> value : row.values()) {
    		if(!isCellEmpty(value)) {
    			return false;
    		}
    	}
    	return true;
    }
    
    private boolean isCellEmpty(CellValue<?> cellValue) {
    	if(cellValue == null || cellValue.getValue() == null) {
    		return true;
    	} else{
    		Object value = cellValue.getValue();
    		// Only text is tested for blankness: "  " counts as empty, while a number 0 or a false
    		// value does not.
    		if(value instanceof String && StringUtils.isBlank((String) value)) {
    			return true;
    		} else{
    			return false;
    		}
    	}

    }
    
    private Map<String, CellValue<?>> readRow(Row row, int colCount, ImportSheetDefinition importSheet) {
    	Map<String, CellValue<?>> hm = new HashMap<>();
    	for(int i = 0; i < colCount; i++) {
    		Cell cell = row.getCell(i);
    		// keys and headers both have one entry per counted header, so i stays below colCount
    		// and both arrays are in range.
    		String key = keys[i];
    		String header = headers[i];
    		// A repeated key means two columns share one target, either identical header texts
    		// without mappings or two headers mapped to the same key.
    		if(hm.containsKey(key)) {
	    		throw new DuplicatedColumnException(key, header);
			} else{
				log.debug("Column [{}] Row [{}]", header, row.getRowNum());
	    		if(cell != null) {
		    		// A reader registered for this header text takes precedence; otherwise one is
		    		// chosen from the cell's type.
		    		ValueReader reader = importSheet.getValueReaders().get(header);
		    		if(reader == null) {
		    			reader = ValueReaderResolver.getInstance().resolve(cell.getCellType(), cell);
		    		}
					// Both the raw cell and its evaluated value are handed over, so formula cells
					// can be read by their result.
					Object value = reader.readCellValue(cell.getCellType(), cell, evaluator.evaluate(cell), reader);
					hm.put(key, new CellValue<>(cell, value));
		    	} else{
		    		log.debug("Cell is empty");
		    		// A missing cell still yields an entry carrying its row, column and sheet
		    		// name, so every key is present in each row map.
		    		CellValue<?> value = new CellValue<>(row.getRowNum(), i, importSheet.getName(), null);
		    		hm.put(key, value);
		    	}
			}
    	}
        return hm;
    }

	/**
	 * <p>Liczy liczbę kolumn i nalepki na kolumny</p>
	 * @param sheet Arkusz Excela, ktory jest przetwarzany
	 * @param importSheet Klasa zawierajaca info o mapowaniu nagłówków
	 * @return Znaleziona liczba kolumn
	 */
	private int getColumnCount(Sheet sheet, ImportSheetDefinition importSheet) {
		List<String> errors = Lists.newArrayList();
		// Row 0 holds the headers; if it is missing the count stays 0 and no data columns are
		// read.
		Row row = sheet.getRow(0);
		int columnCount = 0;
        for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
        	Cell c = row.getCell(i);
    		// Header scanning stops at the first missing or blank cell; columns to its right are
    		// ignored even if filled. A non-text header produces the message below.
    		if (c == null || c.getCellType() == CellType.BLANK
    				|| (c.getCellType() == CellType.STRING && StringUtils.isBlank(c.getStringCellValue()))) {
       			break;
    		} else if(c.getCellType() != CellType.STRING){
    			errors.add("Nagłówek kolumny musi być typu tekstowego. Proszę sprawdzić kolumnę [" 
    					+ CellReference.convertNumToColString(i) + "]");
    			break;
    		}
			columnCount++;
		}
		log.debug("Column count: {}", columnCount);
		// Order matters: initKeys and validateHeaders both read the headers array filled here.
		initHeaders(row, columnCount);
		initKeys(importSheet.getMappings(), errors, sheet.getSheetName());
		validateHeaders(importSheet, sheet.getSheetName(), errors);
		if (!errors.isEmpty()) {
			for (String error : errors) {
				log.error(error);
			}
			// All header problems are logged before the single throw, so one run reports every bad
			// column.
			throw new ValidationException();
		}
		return columnCount;
	}
	
	private void initKeys(Map<String, String> mappings, List<String> errors, String sheetName) {
		boolean hasMappings = mappings != null;
		keys = new String[headers.length];
		for (int i = 0; i < headers.length; i++) {
			if (hasMappings) {
				// With mappings, every header must be a mapping key; an unknown header leaves its
				// key null and adds an error, which later aborts the read.
				if (mappings.containsKey(headers[i])) {
					keys[i] = mappings.get(headers[i]);
				} else{
					// Builds the header cell address without dollar signs, e.g. column index 1
					// gives B1.
					String cell = new CellReference(0, i).formatAsString().replace("$", "");
					errors.add("Nagłówek kolumny " + cell + ": " + headers[i] + " jest niepoprawny. Sprawdź arkusz: " + sheetName);
				}
			} else{
				keys[i] = headers[i];
			}
		}
	}
	
	private void initHeaders(Row row, int columnCount) {
		headers = new String[columnCount];
		for(int i = 0; i < columnCount; i++) {
			Cell c = row.getCell(i);
			headers[i] = c.getStringCellValue();
		}
	}
	
	private void validateHeaders(ImportSheetDefinition importSheet, String sheet, List<String> errors) {
		// Sprawdzenie, czy w pliku istnieją wszystkie wymagane kolumny 
		Map<String, String> mappings = importSheet.getMappings();
		boolean hasMappings = mappings != null;
		if(hasMappings) {
			for(Map.Entry<String, String> entry : mappings.entrySet()) {
				// The reverse check of initKeys: every mapped header must appear in the file
				// unless its mapped key is listed as optional.
				if(!Arrays.asList(headers).contains(entry.getKey())) {
					if(isColumnMandatory(Arrays.asList(importSheet.getOptionalColumns()), entry.getValue())) {
						errors.add("Brak nagłówka '" + entry.getKey() + "' w arkuszu: " + sheet);
					}
				}
			}
		}
	}
	
	private boolean isColumnMandatory(List<String> optionalColumns, String columnName) {
		if(optionalColumns == null) {
			// Without an optional list every mapped column is required.
			return true;
		} else{
			return !optionalColumns.contains(columnName);
		}
	}
	
}
