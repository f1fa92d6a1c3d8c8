/*
 * Imports system translation overrides from an Excel workbook or a JSON array. Each row or object
 * is parsed into a source, scope, key and a map of per-locale values, then compared with the
 * stored modified translations and the default translations of each locale. The comparison yields
 * ADD entries where no stored override exists and UPDATE entries where one does; these are written
 * per locale through the translation service and counted into the result. Both import paths share
 * the comparison step, but the Excel path also checks keys against the defaults and skips values
 * equal to what is already stored, while the JSON path writes every value it reads.
 */
package com.valdador.pwfl.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;
import com.valdador.pwfl.translation.dto.SystemTranslationDto;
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

import lombok.RequiredArgsConstructor;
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
@Provides(ImportSystemTranslationsService.class)
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ImportSystemTranslationsServiceImpl implements ImportSystemTranslationsService {

    /**
     * Supplies the list of known sources for validation and persists the computed changes, one
     * locale at a time.
     */
    private final SystemTranslationService translationService;
    /**
     * Read-only lookup of the default translations and the already-modified translations for a
     * locale.
     */
    private final SystemTranslationProvider translationProvider;
    /**
     * Used only to decide where the data rows of the sheet end.
     */
    private final ImportTranslationsHelper importTranslationsHelper;

    @Override
    public ImportTranslationsResult importTranslationsFromExcel(byte[] excelFileData) {
        // Try-with-resources closes both the stream and the workbook; bytes that are not an OOXML
        // workbook can surface here as NotOfficeXmlFileException, which is handled below.
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(excelFileData);
             Workbook workbook = new XSSFWorkbook(byteArrayInputStream)) {

            // Expected sheet layout, e.g.:
            //  A          | B     | C             | D               | E               | F                |
            //  Zrodlo     | Typ   | Klucz         | String_pl       | String_en       | String_es        |
            //  STATIC     | HTML  | plugin.key1   | Polish string 1 | English string 1| Spanish string 1 |
            //  STATIC     | HTML  | plugin.key2   | Polish string 2 | English string 2| Spanish string 2 |
            //  DOCUMENT   | HTML  | plugin.key2   | Polish string 3 | English string 3| Spanish string 3 |
            //  STATIC     | HTML  | plugin.key3   |                 | English string 4|                  |


            Sheet sheet = workbook.getSheetAt(0);
            // Only the first sheet is read, and its first row must hold the headers; data rows
            // start at index 1.
            Row headerRow = sheet.getRow(0);

            //search for columns that have "_" in name which means that they contain strings in some language e.g. String_pl
            Map<Integer, Locale> localeColumns = getLocaleColumns(headerRow);
            // A sheet whose header row has no underscore-named column cannot carry any values, so
            // it is rejected before any defaults are loaded.
            if (localeColumns.isEmpty()) {
                throw new LocalizedServiceException("Invalid Excel sheet format. No columns with values found.", "Nie_znaleziono_kolumn_z_wartosciami");
            }

            // The three metadata columns are located relative to the leftmost locale column, not
            // by their header text: with locale columns {3, 4, 5} the minimum is 3, giving source
            // 0, scope 1 and key 2.
            int firstValueColumnIndex = Collections.min(localeColumns.keySet());

            // get index of column with source ("Zrodlo"), scope ("Typ") and key properties
            int sourceIndex = firstValueColumnIndex - 3;
            int scopeIndex = firstValueColumnIndex - 2;
            int keyIndex = firstValueColumnIndex - 1;
            // If the leftmost locale column is at index 0, 1 or 2 there is no room for the three
            // metadata columns before it; for example index 2 gives sourceIndex -1.
            if (sourceIndex < 0) {
                throw new LocalizedServiceException("Invalid Excel sheet format. Source, type and key columns are mandatory.", "Kolumny_zrodlo_typ_i_klucz_sa_obowiazkowe");
            }

            //get default translations for locales
            Map<Locale, List<SystemTranslationDto>> defaultTranslations = new HashMap<>();
            // Defaults are loaded once per read locale and reused both to validate each row's key
            // and to decide whether a value without a stored override differs from its default.
            localeColumns.values().forEach(locale -> defaultTranslations.put(locale, translationProvider.getDefaultTranslations(locale)));

            //until there are rows with data read it and return list of translations to import
            List<SystemTranslationToImport> translationsToImport = readExcelSheet(sheet, localeColumns, sourceIndex, scopeIndex, keyIndex, defaultTranslations);
            //map translations to modified translations
            Map<Locale, List<SystemModifiedTranslationDto>> modifiedTranslations = getModifiedTranslations(translationsToImport, localeColumns.values(), defaultTranslations, false);

            //update modified translations
            modifiedTranslations.entrySet().forEach(entry -> translationService.updateTranslations(entry.getValue(), entry.getKey()));

            //add/update counters
            long addedCount = modifiedTranslations.values().stream()
                    .flatMap(Collection::stream)
                    .filter(dto -> dto.getModificationType().equals(TranslationModificationType.ADD))
                    .count();
            // Every produced entry is either ADD or UPDATE, so the two counts add up to the number
            // of entries written; a row repeated with the same source, scope and key is counted
            // once per occurrence.
            long modifiedCount = modifiedTranslations.values().stream()
                    .flatMap(Collection::stream)
                    .filter(dto -> dto.getModificationType().equals(TranslationModificationType.UPDATE))
                    .count();

            return new ImportTranslationsResult(addedCount, modifiedCount);
        } catch (NotOfficeXmlFileException e) {
            log.error("Invalid file format", e);
            throw new LocalizedServiceException("Invalid file format", "Niepoprawny_format_pliku");
        } catch (LocalizedServiceException e) {
            // Validation errors already carry a localized message key, so they are rethrown
            // unchanged instead of being wrapped.
            log.error("Error on importing custom translations", e.getMessage());
            throw e;
        } catch (Exception e) {
            log.error("Error on importing system translations", e);
            // Any other failure, such as POI refusing to read a numeric cell as text, is wrapped
            // in a ServiceException that keeps only its message.
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Maps each header column whose text contains an underscore to a Locale built from the text
     * after the first underscore, e.g. "String_pl" at column 3 gives 3 → pl. Missing header cells
     * count as empty text and are skipped.
     */
    private Map<Integer, Locale> getLocaleColumns(Row headerRow) {
        Map<Integer, Locale> localeColumns = new HashMap<>();

        // getLastCellNum is one past the last cell index, so the exclusive bound covers every
        // header cell; a header row without cells yields an empty map.
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            Cell cell = headerRow.getCell(i);
            String columnName = (cell != null) ? cell.getStringCellValue() : "";
            if (columnName.contains("_")) {
                // Only the first underscore splits the name, so a header such as "Value_pt_BR"
                // passes the whole "pt_BR" as the language argument.
                String localeCode = columnName.substring(columnName.indexOf("_") + 1);
                Locale locale = new Locale(localeCode);
                localeColumns.put(i, locale);
            }
        }
        return localeColumns;
    }

    /**
     * Reads data rows from index 1 until the first row the helper reports as empty or the last
     * row, validating source, scope and key of each and collecting its non-blank locale values.
     * Any invalid row throws, so the whole import stops and nothing is written.
     */
    private List<SystemTranslationToImport> readExcelSheet(Sheet sheet, Map<Integer, Locale> localeColumns, int sourceIndex, int scopeIndex, int keyIndex, Map<Locale, List<SystemTranslationDto>> defaultTranslations) {
        List<String> translationSources = translationService.getTranslationSources();
        List<SystemTranslationToImport> translationsToImport = new ArrayList<>();
        // getLastRowNum is the zero-based index of the last row, hence the inclusive bound.
        for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row dataRow = sheet.getRow(rowIndex);
            // Reading stops at the first empty row, so rows placed after a gap are not imported.
            if (importTranslationsHelper.isEmpty(dataRow)) {
                return translationsToImport;
            }

            // Missing metadata cells become empty strings, which then go through the same
            // validation as any other value.
            String source = Optional.ofNullable(dataRow.getCell(sourceIndex)).map(Cell::getStringCellValue).orElse("");
            String scope = Optional.ofNullable(dataRow.getCell(scopeIndex)).map(Cell::getStringCellValue).orElse("");
            String key = Optional.ofNullable(dataRow.getCell(keyIndex)).map(Cell::getStringCellValue).orElse("");
            // Row numbers in error messages are zero-based sheet indices, so the first data row is
            // reported as row 1.
            validateSource(translationSources, source, rowIndex);
            validateScope(scope, rowIndex);
            // The key only has to appear in some read locale's defaults under any source and
            // scope; its own source and scope are not matched at this step.
            validateKey(key, defaultTranslations, rowIndex);

            Map<Locale, String> values = new HashMap<>();
            // If two header columns resolve to the same locale, the later put in map iteration
            // order replaces the earlier value.
            for (Map.Entry<Integer, Locale> entry : localeColumns.entrySet()) {
                int columnIndex = entry.getKey();
                Locale locale = entry.getValue();
                Cell cell = dataRow.getCell(columnIndex);
                String value = (cell != null) ? cell.getStringCellValue() : "";
                // Blank cells are left out of the map, so they neither add nor change a
                // translation; a row with no values still passes validation but yields no entries.
                if (StringUtils.isNotBlank(value)) {
                    values.put(locale, value);
                }
            }

            // valueOf cannot fail here because validateScope has already accepted the same string.
            SystemTranslationToImport translation = new SystemTranslationToImport(source, TranslatorScope.valueOf(scope), key, values);
            translationsToImport.add(translation);
        }
        return translationsToImport;
    }

    /**
     * Row-aware variant used by the Excel path; the JSON path uses the overloads further down
     * without a row number.
     */
    private void validateSource(List<String> translationSources, String source, int rowIndex) {
        if (!translationSources.contains(source)) {
            throw new LocalizedServiceException(String.format("Unknown source [%s] found at row %d", source, rowIndex), "Nieznane_zrodlo_w_wierszu", source, rowIndex);
        }
    }

    private void validateScope(String scope, int rowIndex) {
        try {
            // Called only for its exception: any failure, including a null or empty name, becomes
            // a localized error naming the enum class and the offending value.
            TranslatorScope.valueOf(scope);
        } catch (Exception e) {
            String className = TranslatorScope.class.getSimpleName();
            throw new LocalizedServiceException(String.format("Invalid enum value [%s] for %s class at row %d", scope, className, rowIndex), "Nieprawidlowa_wartosc_enuma_klasy_w_wierszu", scope, className, rowIndex);
        }
    }

    private void validateKey(String key, Map<Locale, List<SystemTranslationDto>> defaultTranslations, int rowIndex) {
        // Scans every default of every read locale for each row, so the cost grows with rows times
        // defaults.
        if (defaultTranslations.values().stream()
                .flatMap(Collection::stream)
                .noneMatch(defaultTranslation -> defaultTranslation.getKey().equals(key))) {
            throw new LocalizedServiceException(String.format("Unknown translation key [%s] at row %d", key, rowIndex), "Nieznany_klucz_w_wierszu", key, rowIndex);
        }
    }

    /**
     * For each imported value, looks for a stored override with the same source, scope and key in
     * that value's locale. If one exists, an UPDATE carrying its id is produced, unless
     * importSameTranslations is false and both texts match after removing line breaks. If none
     * exists, an ADD without id is produced when the flag is true, or when a default with the same
     * source, scope and key exists and differs. Example with the flag false: default "Save", no
     * override, imported "Save" gives nothing; imported "Store" gives ADD.
     */
    private Map<Locale, List<SystemModifiedTranslationDto>> getModifiedTranslations(List<SystemTranslationToImport> translationsToImport, Collection<Locale> readLocales, Map<Locale, List<SystemTranslationDto>> defaultTranslations, boolean importSameTranslations) {

        Map<Locale, List<SystemTranslationDto>> existingTranslations = new HashMap<>();
        Map<Locale, List<SystemModifiedTranslationDto>> modifiedTranslations = new HashMap<>();
        // map custom translation DTOs by locale
        readLocales.forEach(readLocale -> {
            // Both callers pass every locale that can occur in a value map, so the get(locale)
            // lookups below always find a list; every read locale also gets an entry, even if it
            // stays empty.
            existingTranslations.put(readLocale, translationProvider.getModifiedTranslations(readLocale));
            modifiedTranslations.put(readLocale, new ArrayList<>());
        });

        //compare read values with modified/default translations for locales
        for (SystemTranslationToImport translationToImport : translationsToImport) {
            for (Locale locale : translationToImport.getValues().keySet()) {
                Predicate<SystemTranslationDto> existsCustomTranslationForKey = existingTranslation ->
                        existingTranslation.getSource().equals(translationToImport.getSource()) &&
                                existingTranslation.getScope().equals(translationToImport.getScope()) &&
                                existingTranslation.getKey().equals(translationToImport.getKey());

                Optional<SystemTranslationDto> customTranslation = existingTranslations.get(locale).stream()
                        .filter(existsCustomTranslationForKey)
                        .findFirst();

                String newValue = translationToImport.getValues().get(locale);
                if (customTranslation.isPresent()) {
                    // Removing \r and \n before comparing makes "a\r\nb" and "ab" equal, so a
                    // change in line breaks alone produces no UPDATE.
                    if (importSameTranslations || !customTranslation.get().getValue().replaceAll("[\r\n]", "").equals(newValue.replaceAll("[\r\n]", ""))) {
                        modifiedTranslations.get(locale).add(new SystemModifiedTranslationDto(TranslationModificationType.UPDATE, customTranslation.get().getId(), translationToImport.getKey(), newValue, translationToImport.getSource(), translationToImport.getScope()));
                    }
                } else {
                    // With the flag false, a value equal to its default, or one whose key has no
                    // default under the same source and scope, produces no entry.
                    boolean shouldAddTranslation = importSameTranslations ||
                            defaultTranslations.get(locale).stream().anyMatch(defaultTranslation -> defaultTranslation.getSource().equals(translationToImport.getSource()) &&
                                    defaultTranslation.getScope().equals(translationToImport.getScope()) &&
                                    defaultTranslation.getKey().equals(translationToImport.getKey()) &&
                                    !defaultTranslation.getValue().replaceAll("[\r\n]", "").equals(newValue.replaceAll("[\r\n]", "")));

                    if (shouldAddTranslation) {
                        // A null id marks a translation that has no stored override yet.
                        modifiedTranslations.get(locale).add(new SystemModifiedTranslationDto(TranslationModificationType.ADD, null, translationToImport.getKey(), newValue, translationToImport.getSource(), translationToImport.getScope()));
                    }
                }
            }
        }
        return modifiedTranslations;
    }

    @Override
    public ImportTranslationsResult importTranslationsFromJson(JsonNode jsonData) {
        // Locales are gathered only from non-blank value fields, so an object without values
        // contributes to no locale.
        List<SystemTranslationToImport> translationsToImport = readJsonData(jsonData);
        Set<Locale> locales = translationsToImport.stream()
                .flatMap(translation -> translation.getValues().keySet().stream())
                .collect(Collectors.toSet());

        Map<Locale, List<SystemTranslationDto>> defaultTranslations = new HashMap<>();
        locales.forEach(locale -> defaultTranslations.put(locale, translationProvider.getDefaultTranslations(locale)));

        // With importSameTranslations true, every value becomes an UPDATE of an existing override
        // or an ADD, even when it equals the stored or default text and even when its key has no
        // default.
        Map<Locale, List<SystemModifiedTranslationDto>> modifiedTranslations = getModifiedTranslations(translationsToImport, locales, defaultTranslations, true);

        // Every collected locale is passed to the service, including those whose list ended up
        // empty.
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

    /**
     * Expects a JSON array of objects holding text fields source, scope and key plus any number of
     * fields named value_ followed by a locale code. A null or non-array root fails with a
     * localized error, and any invalid object aborts the whole import.
     */
    private List<SystemTranslationToImport> readJsonData(JsonNode rootNode) {
        if (rootNode != null && rootNode.isArray()) {
            List<String> translationSources = translationService.getTranslationSources();
            List<SystemTranslationToImport> translationsToImport = new ArrayList<>();

            for (JsonNode node : rootNode) {
                String source;
                String scope;
                String key;
                try {
                    // A missing property makes get return null, and the resulting
                    // NullPointerException is turned into the mandatory-properties error below;
                    // asText gives non-text values their text form.
                    source = node.get("source").asText();
                    scope = node.get("scope").asText();
                    key = node.get("key").asText();

                    validateSource(translationSources, source);
                    validateScope(scope);
                } catch (LocalizedServiceException e) {
                    throw e;
                } catch (Exception e) {
                    log.error("Error on reading \"source\", \"scope\" and \"key\" properties from JSON object", e.getMessage());
                    throw new LocalizedServiceException("Invalid JSON object. \"source\", \"scope\" and \"key\" properties are mandatory.", "Atrybuty_source_scope_i_key_sa_obowiazkowe");
                }

                Map<Locale, String> values = new HashMap<>();
                Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    String fieldName = field.getKey();
                    // Only fields with this prefix become translations, and the locale code is
                    // everything after it, e.g. value_en gives en.
                    if (fieldName.startsWith("value_")) {
                        String locale = fieldName.substring("value_".length());
                        String value = field.getValue().asText();
                        if (StringUtils.isNotBlank(value)) {
                            values.put(new Locale(locale), value);
                        }
                    }
                }

                // valueOf cannot fail here because validateScope has already accepted the same
                // string.
                SystemTranslationToImport translation = new SystemTranslationToImport(source, TranslatorScope.valueOf(scope), key, values);
                translationsToImport.add(translation);
            }

            return translationsToImport;
        } else {
            throw new LocalizedServiceException("Error on reading JSON data", "Problem_przy_odczycie_formatu_JSON");
        }
    }

    /**
     * Variant for the JSON path, whose error carries no row number.
     */
    private void validateSource(List<String> translationSources, String source) {
        if (!translationSources.contains(source)) {
            throw new LocalizedServiceException(String.format("Unknown source [%s] found", source), "Nieznane_zrodlo", source);
        }
    }

    /**
     * Same check as the row-aware variant, for the JSON path where objects have no row number.
     */
    private void validateScope(String scope) {
        try {
            TranslatorScope.valueOf(scope);
        } catch (Exception e) {
            String className = TranslatorScope.class.getSimpleName();
            throw new LocalizedServiceException(String.format("Invalid enum value [%s] for %s class", scope, className), "Nieprawidlowa_wartosc_enuma_klasy", scope, className);
        }
    }
}
