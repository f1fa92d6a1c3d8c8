package com.valdador.pwfl.translation.support;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.springframework.stereotype.Component;

/**
 * Helpers shared by the imports of translations from Excel sheets.
 */
@Component
public class ImportTranslationsHelper {

    private final DataFormatter formatter = new DataFormatter();

    /**
     * Whether the row is missing or has no cell with text, so the import skips it.
     */
    public boolean isEmpty(Row row) {
        if (row == null) {
            return true;
        }
        for (Cell cell : row) {
            if (cell != null && cell.getCellType() != CellType.BLANK && !formatter.formatCellValue(cell).isBlank()) {
                return false;
            }
        }
        return true;
    }
}
