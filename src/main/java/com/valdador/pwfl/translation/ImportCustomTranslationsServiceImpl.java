/*
 * Imports custom translations from either an Excel workbook or a JSON array. Each row or object
 * becomes a key with non-blank values per locale. The values are compared with the existing custom
 * translations, which are loaded once per locale, and the resulting ADD and UPDATE lists are
 * handed to the translation service one locale at a time. Both entry points share
 * getModifiedTranslations, but Excel import skips values equal to the stored ones while JSON
 * import resends them as updates. The returned result holds the counts of added and updated
 * entries across all locales.
 */
package com.valdador.pwfl.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.translation.dto.CustomModifiedTranslationDto;
import com.valdador.pwfl.translation.dto.CustomTranslationDto;
import com.valdador.pwfl.translation.support.ImportTranslationsHelper;
import com.valdador.pwfl.util.exception.LocalizedServiceException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Provides(ImportCustomTranslationsService.class)
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Transactional
public class ImportCustomTranslationsServiceImpl implements ImportCustomTranslationsService{

    /**
     * Receives one updateTranslations call per locale with that locale's modification list.
     */
    private final CustomTranslationService translationService;

    /**
     * Supplies the existing custom translations per locale that imported values are compared
     * against.
     */
    private final CustomTranslationProvider translationProvider;

    private final ImportTranslationsHelper importTranslationsHelper;

    @Override
    public ImportTranslationsResult importTranslationsFromExcel(byte[] excelFileData) {
        // Try-with-resources closes both the workbook and the stream, including when a validation
        // exception is thrown inside.
        try(ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(excelFileData);
            Workbook workbook = new XSSFWorkbook(byteArrayInputStream)) {
            // Only the first sheet is read, and its first row is treated as the header.
            Sheet sheet = workbook.getSheetAt(0);
            Row headerRow = sheet.getRow(0);
            Map<Integer, Locale> localeColumns = getLocaleColumns(headerRow);
            if (localeColumns.isEmpty())
                throw new LocalizedServiceException("Invalid Excel sheet format. No columns with values found.",
                    "Nie_znaleziono_kolumn_z_wartosciami");
            // source and key columns are expected directly before the first value column
            int firstValueColumnIndex = Collections.min(localeColumns.keySet());
            // Example: if the value columns sit at 2 and 3, source is read from column 0 and key
            // from column 1; if the first value column is 1, sourceIndex becomes -1 and the sheet
            // is rejected.
            int sourceIndex = firstValueColumnIndex - 2;
            int keyIndex = firstValueColumnIndex - 1;
            if (sourceIndex < 0)
                throw new LocalizedServiceException("Invalid Excel sheet format. Source and key columns are mandatory.",
                    "Kolumny_zrodlo_i_klucz_sa_obowiazkowe");
            List<CustomTranslationToImport> translationsToImport = readExcelSheet(sheet, localeColumns, sourceIndex, keyIndex);
            // Passing false makes cells equal to the stored value produce no modification, so they
            // are neither sent nor counted.
            Map<Locale, List<CustomModifiedTranslationDto>> modifiedTranslations = getModifiedTranslations(
                translationsToImport, localeColumns.values(), false);
            // Every locale found in the header gets a call, even when its list is empty.
            modifiedTranslations.entrySet().forEach(entry -> translationService.updateTranslations(entry.getValue(), entry.getKey()));
            long addedCount = modifiedTranslations.values().stream()
                .flatMap(Collection::stream)
                .filter(dto -> dto.getModificationType().equals(TranslationModificationType.ADD))
                .count();
            long modifiedCount = modifiedTranslations.values().stream()
                .flatMap(Collection::stream)
                .filter(dto -> dto.getModificationType().equals(TranslationModificationType.UPDATE))
                .count();
            return new ImportTranslationsResult(addedCount, modifiedCount);
        }
        catch (NotOfficeXmlFileException e) {
            log.error("Invalid file format", e);
            throw new LocalizedServiceException("Invalid file format", "Niepoprawny_format_pliku");
        }
        catch (LocalizedServiceException e) {
            log.error("Error on importing custom translations", e.getMessage());
            throw e;
        }
        catch (Exception e) {
            log.error("Error on importing custom translations", e);
            throw new ServiceException(e.getMessage());
        }
    }

    private Map<Integer, Locale> getLocaleColumns(Row headerRow) {
        Map<Integer, Locale> localeColumns = new HashMap<>();
        // Every header cell up to getLastCellNum is read as a string, so a non-text header cell
        // fails here (a missing one reads as empty text). Any header containing "_" becomes a locale column using the text
        // after the first underscore, so "value_pl" maps to Locale "pl".
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            Cell cell = headerRow.getCell(i);
            String columnName = (cell != null) ? cell.getStringCellValue() : "";
            if (columnName.contains("_")) {
                String localeCode = columnName.substring(columnName.indexOf("_") + 1);
                Locale locale = new Locale(localeCode);
                // The key is the zero-based column index, which readExcelSheet uses directly with
                // getCell.
                localeColumns.put(i, locale);
            }
        }
        return localeColumns;
    }

    private List<CustomTranslationToImport> readExcelSheet(Sheet sheet, Map<Integer, Locale> localeColumns, int sourceIndex, int keyIndex) {
        List<CustomTranslationToImport> translationsToImport = new ArrayList<>();
        // Starts at 1 to skip the header; getLastRowNum is the last row index, so it is included.
        for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row dataRow = sheet.getRow(rowIndex);
            // The first row the helper judges empty ends the read, so any rows after a gap are
            // ignored.
            if(importTranslationsHelper.isEmpty(dataRow))
                return translationsToImport;
            // Source and key cells must hold text; a missing cell reads as empty text.
            String source = Optional.ofNullable(dataRow.getCell(sourceIndex)).map(Cell::getStringCellValue).orElse("");
            String key = Optional.ofNullable(dataRow.getCell(keyIndex)).map(Cell::getStringCellValue).orElse("");
            // A bad source aborts the whole import before any value is read or saved.
            validateSource(source, rowIndex);
            Map<Locale, String> values = new HashMap<>();
            for (Map.Entry<Integer, Locale> entry : localeColumns.entrySet()) {
                int columnIndex = entry.getKey();
                Locale locale = entry.getValue();
                Cell cell = dataRow.getCell(columnIndex);
                String value = cell != null ? cell.getStringCellValue() : "";
                // Blank cells are dropped, so an empty cell never clears or overwrites an existing
                // translation.
                if (StringUtils.isNotBlank(value))
                    values.put(locale, value);
            }
            CustomTranslationToImport translation = new CustomTranslationToImport(source, key, values);
            translationsToImport.add(translation);
        }
        return translationsToImport;
    }

    private void validateSource(String source, int rowIndex) {
        // Only the source "custom-messages" is accepted. rowIndex is the sheet's zero-based row
        // index, so the first data row is reported as row 1.
        if (!source.equals("custom-messages"))
            throw new LocalizedServiceException(String.format("Unknown source [%s] found at row %d", source, rowIndex),
                "Nieznane_zrodlo_w_wierszu", source, rowIndex);
    }

    /**
     * Builds per-locale lists of ADD and UPDATE entries by matching each imported key against the
     * translations stored for that locale. importSameTranslations decides whether unchanged values
     * still produce UPDATE entries.
     */
    private Map<Locale, List<CustomModifiedTranslationDto>> getModifiedTranslations(
            List<CustomTranslationToImport> translationsToImport, Collection<Locale> readLocales, boolean importSameTranslations) {
        Map<Locale, List<CustomTranslationDto>> existingTranslations = new HashMap<>();
        Map<Locale, List<CustomModifiedTranslationDto>> modifiedTranslations = new HashMap<>();
        // Loads the existing translations once per locale up front, so imported entries are
        // compared only with this snapshot. Two imported rows with the same new key therefore both
        // become ADD.
        readLocales.forEach(locale -> {
            existingTranslations.put(locale, translationProvider.getCustomTranslations(locale));
            modifiedTranslations.put(locale, new ArrayList<>());
        });
        for (CustomTranslationToImport translationToImport : translationsToImport) {
            // Only locales where this entry has a non-blank value are visited. These are always
            // among readLocales, so the map lookups below find a list.
            for (Locale locale : translationToImport.getValues().keySet()) {
                Predicate<CustomTranslationDto> existsCustomTranslationForKey = (existingTranslation) ->
                    existingTranslation.getKey().equals(translationToImport.getKey());
                // Finds the first stored translation with the same key by a linear scan of that
                // locale's list.
                Optional<CustomTranslationDto> customTranslation = existingTranslations.get(locale).stream()
                    .filter(existsCustomTranslationForKey).findFirst();
                String newValue = translationToImport.getValues().get(locale);
                if (customTranslation.isPresent()) {
                    // Example: if the stored value is "Save" and the imported value is "Save",
                    // Excel import skips it, while JSON import records an UPDATE with the stored
                    // id.
                    if (!importSameTranslations && customTranslation.get().getValue().equals(newValue))
                        continue;
                    modifiedTranslations.get(locale).add(new CustomModifiedTranslationDto(
                        TranslationModificationType.UPDATE, customTranslation.get().getId(), translationToImport.getKey(), newValue));
                }
                else
                    modifiedTranslations.get(locale).add(new CustomModifiedTranslationDto(
                        TranslationModificationType.ADD, null, translationToImport.getKey(), newValue));
            }
        }
        return modifiedTranslations;
    }

    @Override
    public ImportTranslationsResult importTranslationsFromJson(JsonNode jsonData) {
        List<CustomTranslationToImport> translationsToImport = readJsonData(jsonData);
        // Locales are gathered only from non-blank values, so unlike Excel a locale with no values
        // gets no service call.
        Set<Locale> locales = translationsToImport.stream()
            .flatMap(translation -> translation.getValues().keySet().stream())
            .collect(Collectors.toSet());
        Map<Locale, List<CustomModifiedTranslationDto>> modifiedTranslations = getModifiedTranslations(
            translationsToImport, locales, true);
        modifiedTranslations.entrySet().forEach(entry -> translationService.updateTranslations(entry.getValue(), entry.getKey()));
        long addedCount = modifiedTranslations.values().stream()
            .flatMap(Collection::stream)
            .filter(dto -> dto.getModificationType().equals(TranslationModificationType.ADD))
            .count();
        long modifiedCount = modifiedTranslations.values().stream()
            .flatMap(Collection::stream)
            .filter(dto -> dto.getModificationType().equals(TranslationModificationType.UPDATE))
            .count();
        return new ImportTranslationsResult(addedCount, modifiedCount);
    }

    private List<CustomTranslationToImport> readJsonData(JsonNode rootNode) {
        // The root must be a JSON array; any other shape, or null, falls through to the error
        // below.
        if (rootNode != null && rootNode.isArray()) {
            List<CustomTranslationToImport> translationsToImport = new ArrayList<>();
            for (JsonNode node : rootNode) {
                String source, key;
                try {
                    // A missing "source" or "key" property makes get return null, and the
                    // resulting exception is mapped below to the localized "mandatory" error.
                    source = node.get("source").asText();
                    validateSource(source);
                    key = node.get("key").asText();
                }
                catch (LocalizedServiceException e) {
                    throw e;
                }
                catch (Exception e) {
                    log.error("Error on reading \"source\" and \"key\" properties from JSON object", e.getMessage());
                    throw new LocalizedServiceException("Invalid JSON object. \"source\" and \"key\" properties are mandatory.",
                        "Atrybuty_source_i_key_sa_obowiazkowe");
                }
                Map<Locale, String> values = new HashMap<>();
                Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    String fieldName = field.getKey();
                    // Example: a field "value_de" yields locale "de"; fields without the "value_"
                    // prefix, including source and key, are ignored.
                    if (fieldName.startsWith("value_")) {
                        String locale = fieldName.substring("value_".length());
                        // asText gives the text of scalar nodes; object and array nodes give empty
                        // text and are then dropped as blank.
                        String value = field.getValue().asText();
                        if (StringUtils.isNotBlank(value))
                            values.put(new Locale(locale), value);
                    }
                }
                translationsToImport.add(new CustomTranslationToImport(source, key, values));
            }
            return translationsToImport;
        }
        throw new LocalizedServiceException("Error on reading JSON data", "Problem_przy_odczycie_formatu_JSON");
    }

    /**
     * Same check as the row-aware overload, but the error reports no row because JSON entries are
     * not numbered.
     */
    private void validateSource(String source) {
        if (!source.equals("custom-messages"))
            throw new LocalizedServiceException(String.format("Unknown source [%s] found", source), "Nieznane_zrodlo", source);
    }

}
