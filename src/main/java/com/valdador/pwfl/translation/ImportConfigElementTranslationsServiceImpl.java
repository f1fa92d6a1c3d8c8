/*
 * Imports configuration-element translations from an uploaded Excel workbook or a JSON array and
 * stores them per locale. The Excel path writes only values that really change, while the JSON
 * path writes every value it can place. Both readers turn their input into
 * ConfigElementTranslationToImport entries keyed by source, entity id and field type, with one
 * non-blank value per locale; the JSON reader first resolves each textual key to an entity id
 * through the default translations. getModifiedTranslations compares each value with the stored
 * custom translation and the default one and emits ADD or UPDATE records, which go to the
 * translation service one locale at a time before both kinds are counted into the result.
 * getConfigElementTranslationKey builds a semicolon-joined key for index sources, and the JSON
 * reader converts that separator before matching.
 */
package com.valdador.pwfl.translation;

import static com.valdador.pwfl.translation.TranslationModificationType.ADD;
import static com.valdador.pwfl.translation.TranslationModificationType.UPDATE;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.dto.ConfigElementModifiedTranslationDto;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Provides(ImportConfigElementTranslationsService.class)
@Transactional
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ImportConfigElementTranslationsServiceImpl implements ImportConfigElementTranslationsService {

    /**
     * Supplies the allowed source names for validation and receives the per-locale ADD/UPDATE
     * lists.
     */
    private final ConfigElementTranslationService translationService;
    /**
     * Supplies both the default translations and, per locale, the stored custom translations that
     * imports compare against.
     */
    private final ConfigElementTranslationProvider translationProvider;
    private final ImportTranslationsHelper importTranslationsHelper;
    /**
     * Used only by getConfigElementTranslationKey, together with linkService, to load index
     * entities for their names.
     */
    private final DocumentClassIndexFinder documentClassIndexFinder;
    private final LinkService linkService;

    /**
     * Reads the first sheet and validates every data row before anything is written, then stores
     * only real changes; the counts of added and updated values are summed over all locales.
     */
    @Override
    public ImportTranslationsResult importTranslationsFromExcel(byte[] excelFileData) {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(excelFileData);
             Workbook workbook = new XSSFWorkbook(byteArrayInputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row headerRow = sheet.getRow(0);

            // Maps column index to locale for each header cell whose text holds an underscore,
            // e.g. value_en at column 4 gives 4 -> en.
            Map<Integer, Locale> localeColumns = getLocaleColumns(headerRow);
            if (localeColumns.isEmpty()) {
                throw new LocalizedServiceException(
                        "Invalid Excel sheet format. No columns with values found.",
                        "Nie_znaleziono_kolumn_z_wartosciami");
            }

            // Source, id, field type and key columns precede the first value column
            int firstValueColumnIndex = Collections.min(localeColumns.keySet());
            // With value columns at 4 and 5, source is column 0, id 1 and field type 2, while
            // column 3 is the key, which this import never reads.
            int sourceIndex = firstValueColumnIndex - 4;
            int idIndex = firstValueColumnIndex - 3;
            int fieldTypeIndex = firstValueColumnIndex - 2;

            // Fewer than four columns before the first value column leaves no room for the fixed
            // columns, e.g. a value column at 2 gives sourceIndex -2.
            if (sourceIndex < 0) {
                throw new LocalizedServiceException(
                        "Invalid Excel sheet format. Source, id, field type and key columns are mandatory.",
                        "Kolumny_zrodlo_identyfikator_typ_pola_i_klucz_sa_obowiazkowe");
            }

            List<ConfigElementTranslationDto> defaultTranslations = translationProvider.getDefaultTranslations();
            // The whole sheet is read and validated before any update, so an invalid row aborts
            // the import with nothing written by this method.
            List<ConfigElementTranslationToImport> translationsToImport =
                    readExcelSheet(sheet, localeColumns, sourceIndex, idIndex, fieldTypeIndex);

            // false keeps only real changes: updates whose value differs from the custom one, and
            // additions whose value differs from an existing default.
            Map<Locale, List<ConfigElementModifiedTranslationDto>> modifiedTranslations = getModifiedTranslations(translationsToImport, localeColumns.values(), defaultTranslations, false);
            // Called for every read locale, including locales whose list is empty.
            modifiedTranslations.entrySet().forEach(entry -> translationService.updateTranslations(entry.getValue(), entry.getKey()));

            // Counts span all locales, so one row that changes two locales adds two.
            long addedCount = modifiedTranslations.values().stream().flatMap(Collection::stream)
                    .filter(dto -> dto.getModificationType().equals(ADD))
                    .count();
            long modifiedCount = modifiedTranslations.values().stream().flatMap(Collection::stream)
                    .filter(dto -> dto.getModificationType().equals(UPDATE))
                    .count();
            return new ImportTranslationsResult(addedCount, modifiedCount);

        } catch (NotOfficeXmlFileException e) {
            log.error("Invalid file format", e);
            throw new LocalizedServiceException("Invalid file format", "Niepoprawny_format_pliku");
        } catch (LocalizedServiceException e) {
            log.error("Error on importing config element translations", e);
            throw e;
        } catch (Exception e) {
            log.error("Error on importing config element translations", e);
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Missing header cells are skipped; the locale code is everything after the first underscore,
     * so value_pt_BR passes pt_BR whole to the Locale constructor as its language.
     */
    private Map<Integer, Locale> getLocaleColumns(Row headerRow) {
        Map<Integer, Locale> localeColumns = new HashMap<>();
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            Cell cell = headerRow.getCell(i);
            if (cell == null) {
                continue;
            }
            String columnName = cell.getStringCellValue();
            // Any header holding an underscore counts as a value column, so the four fixed headers
            // must not contain one.
            if (columnName.contains("_")) {
                String localeCode = columnName.substring(columnName.indexOf("_") + 1);
                Locale locale = new Locale(localeCode);
                localeColumns.put(i, locale);
            }
        }
        return localeColumns;
    }

    /**
     * Starts below the header and stops at the first row the helper reports empty, so filled rows
     * after such a gap are ignored.
     */
    private List<ConfigElementTranslationToImport> readExcelSheet(Sheet sheet, Map<Integer, Locale> localeColumns,
                                                                  int sourceIndex, int idIndex, int fieldTypeIndex) {

        // Fetched once and reused for the source check of every row.
        List<String> translationSources = translationService.getTranslationSources();
        List<ConfigElementTranslationToImport> translationsToImport = new ArrayList<>();
        for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row dataRow = sheet.getRow(rowIndex);
            if (importTranslationsHelper.isEmpty(dataRow)) {
                return translationsToImport;
            }

            // The source and field type cells must hold text; a missing cell reads as empty text. The
            // id cell is read as its displayed text, so a numeric id reaches validateId as digits.
            String source = Optional.ofNullable(dataRow.getCell(sourceIndex)).map(Cell::getStringCellValue).orElse("");
            String id = new DataFormatter().formatCellValue(dataRow.getCell(idIndex));
            String fieldType = Optional.ofNullable(dataRow.getCell(fieldTypeIndex)).map(Cell::getStringCellValue).orElse("");

            // Row numbers in the messages are zero-based sheet indexes, so the first data row
            // reports as 1.
            validateSource(translationSources, source, rowIndex);
            validateId(id, rowIndex);
            validateFieldType(fieldType, rowIndex);

            Map<Locale, String> values = new HashMap<>();
            for (Map.Entry<Integer, Locale> entry : localeColumns.entrySet()) {
                int columnIndex = entry.getKey();
                Locale locale = entry.getValue();
                Cell cell = dataRow.getCell(columnIndex);
                // A missing value cell reads as empty, and blank values are dropped, so a locale
                // left empty in a row produces no change for that locale.
                String value = cell != null ? cell.getStringCellValue() : "";
                if (StringUtils.isNotBlank(value)) {
                    values.put(locale, value);
                }
            }

            // The id and field type conversions repeat checks already passed above; the key column
            // is not stored in the entry.
            ConfigElementTranslationToImport translation = new ConfigElementTranslationToImport(
                    TranslatedConfigElementType.valueOf(source), Long.valueOf(id), TranslatedFieldType.valueOf(fieldType), values);
            translationsToImport.add(translation);
        }

        return translationsToImport;
    }

    /**
     * Membership is an exact, case-sensitive string match against the service's source names.
     */
    private void validateSource(List<String> translationSources, String source, int rowIndex) {
        if (!translationSources.contains(source)) {
            throw new LocalizedServiceException(
                    String.format("Unknown source [%s] found at row %d", source, rowIndex),
                    "Nieznane_zrodlo_w_wierszu", new Object[]{source, rowIndex});
        }
    }

    /**
     * Accepts anything Long.valueOf parses, including a leading sign; empty text or a decimal such
     * as 12.5 fails.
     */
    private void validateId(String id, int rowIndex) {
        try {
            Long.valueOf(id);
        } catch (NumberFormatException e) {
            throw new LocalizedServiceException(
                    String.format("Invalid id value [%s] at row %d", id, rowIndex),
                    "Nieprawidlowa_wartosc_id_w_wierszu", new Object[]{id, rowIndex});
        }
    }

    /**
     * Any exception from valueOf, such as an unknown or differently cased name, becomes the same
     * localized error.
     */
    private void validateFieldType(String fieldType, int rowIndex) {
        try {
            TranslatedFieldType.valueOf(fieldType);
        } catch (Exception e) {
            String className = TranslatedFieldType.class.getSimpleName();
            throw new LocalizedServiceException(
                    String.format("Invalid enum value [%s] for %s class at row %d", fieldType, className, rowIndex),
                    "Nieprawidlowa_wartosc_enuma_klasy_w_wierszu", new Object[]{fieldType, className, rowIndex});
        }
    }

    /**
     * A value with a matching custom translation becomes an UPDATE carrying that translation's id,
     * and one without becomes an ADD with no id. With importSameTranslations false, an UPDATE
     * needs a different value and an ADD needs a default for the same key whose value differs:
     * with default 'Invoice' and no custom value, importing 'Bill' gives ADD, importing 'Invoice'
     * gives nothing, and a key with no default gives nothing.
     */
    private Map<Locale, List<ConfigElementModifiedTranslationDto>> getModifiedTranslations(
            List<ConfigElementTranslationToImport> translationsToImport, Collection<Locale> readLocales,
            List<ConfigElementTranslationDto> defaultTranslations, boolean importSameTranslations) {

        Map<Locale, List<ConfigElementTranslationDto>> existingTranslations = new HashMap<>();
        Map<Locale, List<ConfigElementModifiedTranslationDto>> modifiedTranslations = new HashMap<>();
        // Each locale an entry carries must be in readLocales, since the lookups below assume both
        // maps hold it; custom translations are loaded once per locale here.
        readLocales.forEach(locale -> {
            existingTranslations.put(locale, translationProvider.getModifiedTranslations(locale));
            modifiedTranslations.put(locale, new ArrayList<>());
        });

        for (ConfigElementTranslationToImport translationToImport : translationsToImport) {
            // Only locales with a non-blank value are visited.
            for (Locale locale : translationToImport.getValues().keySet()) {
                Predicate<ConfigElementTranslationDto> existsCustomTranslationForKey =
                        existingTranslation -> existingTranslation.getSource().equals(translationToImport.getSource()) &&
                                existingTranslation.getTranslatedEntityId().equals(translationToImport.getId()) &&
                                existingTranslation.getTranslatedFieldType().equals(translationToImport.getFieldType());
                // A key is source, entity id and field type together; the first matching custom
                // translation wins.
                Optional<ConfigElementTranslationDto> customTranslation =
                        existingTranslations.get(locale).stream()
                                .filter(existsCustomTranslationForKey)
                                .findFirst();
                String newValue = translationToImport.getValues().get(locale);

                if (customTranslation.isPresent()) {
                    // The comparison is exact, so a change only in letter case or surrounding
                    // spaces still counts as an update.
                    if (importSameTranslations || !customTranslation.get().getValue().equals(newValue)) {
                        modifiedTranslations.get(locale).add(
                                new ConfigElementModifiedTranslationDto(
                                        UPDATE, customTranslation.get().getId(), newValue, translationToImport.getSource(),
                                        translationToImport.getId(), translationToImport.getFieldType()));
                    }

                } else {
                    // With importSameTranslations true every new key is added, even one that has
                    // no default translation.
                    boolean shouldAddTranslation = importSameTranslations ||
                            defaultTranslations.stream().anyMatch(defaultTranslation ->
                                    defaultTranslation.getSource().equals(translationToImport.getSource()) &&
                                            defaultTranslation.getTranslatedEntityId().equals(translationToImport.getId()) &&
                                            defaultTranslation.getTranslatedFieldType().equals(translationToImport.getFieldType())
                                            && !defaultTranslation.getValue().equals(newValue));

                    if (shouldAddTranslation) {
                        modifiedTranslations.get(locale).add(
                                new ConfigElementModifiedTranslationDto(
                                        ADD, null, newValue, translationToImport.getSource(),
                                        translationToImport.getId(), translationToImport.getFieldType()));
                    }
                }
            }
        }

        return modifiedTranslations;
    }

    /**
     * Keys are resolved to entity ids by name, unresolved entries are dropped with a warning, and
     * each remaining value is written as ADD or UPDATE even when unchanged.
     */
    @Override
    public ImportTranslationsResult importTranslationsFromJson(JsonNode jsonData) {
        List<ConfigElementTranslationToImportJson> translationsToImportJson = readJsonData(jsonData);
        // The union of all entries' value locales, which covers every locale lookup in
        // getModifiedTranslations.
        Set<Locale> locales = translationsToImportJson.stream()
                .flatMap(translation -> translation.getValues().keySet().stream())
                .collect(Collectors.toSet());
        List<ConfigElementTranslationDto> defaultTranslations = translationProvider.getDefaultTranslations();
        // linkTranslationToEntity returns null for unknown keys; the filter drops them, so they
        // count in neither total.
        List<ConfigElementTranslationToImport> translationsToImport = translationsToImportJson.stream()
                .map(translation -> linkTranslationToEntity(translation, defaultTranslations))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        Map<Locale, List<ConfigElementModifiedTranslationDto>> modifiedTranslations = getModifiedTranslations(translationsToImport, locales, defaultTranslations, true);
        modifiedTranslations.entrySet().forEach(entry -> translationService.updateTranslations(entry.getValue(), entry.getKey()));
        long addedCount = modifiedTranslations.values().stream().flatMap(Collection::stream)
                .filter(dto -> dto.getModificationType().equals(ADD))
                .count();
        long modifiedCount = modifiedTranslations.values().stream().flatMap(Collection::stream)
                .filter(dto -> dto.getModificationType().equals(UPDATE))
                .count();
        return new ImportTranslationsResult(addedCount, modifiedCount);
    }

    /**
     * Takes the first default translation with the same source and field type whose entity name
     * equals the key with each semicolon turned into ' - ', e.g. key 'Invoices;Number' matches
     * name 'Invoices - Number'; returns null when none matches.
     */
    private ConfigElementTranslationToImport linkTranslationToEntity(ConfigElementTranslationToImportJson translation,
                                                                     List<ConfigElementTranslationDto> defaultTranslations) {
        Optional<Long> translatedEntityId = defaultTranslations.stream()
                .filter(defaultTranslation -> defaultTranslation.getSource().equals(translation.getSource()) &&
                        defaultTranslation.getTranslatedFieldType().equals(translation.getFieldType()) &&
                        defaultTranslation.getTranslatedEntityName().equals(translation.getKey().replace(";", " - ")))
                .map(ConfigElementTranslationDto::getTranslatedEntityId)
                .findFirst();
        if (!translatedEntityId.isPresent()) {
            log.warn(String.format("Entity with key %s of type %s has not been found in the system",
                    translation.getKey(), translation.getSource().name()));
            return null;
        }
        return new ConfigElementTranslationToImport(
                translation.getSource(), translatedEntityId.get(), translation.getFieldType(), translation.getValues());
    }

    /**
     * The root must be a JSON array, and each element must give source, translatedFieldType and
     * key.
     */
    private List<ConfigElementTranslationToImportJson> readJsonData(JsonNode rootNode) {
        if (rootNode == null || !rootNode.isArray()) {
            throw new LocalizedServiceException("Error on reading JSON data", "Problem_przy_odczycie_formatu_JSON");
        }

        List<String> translationSources = translationService.getTranslationSources();
        List<ConfigElementTranslationToImportJson> translationsToImport = new ArrayList<>();
        // One bad element aborts the whole read before any update, so nothing is imported from a
        // partly invalid array.
        for (JsonNode node : rootNode) {
            String source;
            String translatedFieldType;
            String key;
            // A missing property makes get return null and asText throw, which lands in the
            // generic catch below.
            try {
                source = node.get("source").asText();
                translatedFieldType = node.get("translatedFieldType").asText();
                key = node.get("key").asText();
                validateSource(translationSources, source);
                validateFieldType(translatedFieldType);
            } catch (LocalizedServiceException e) {
                throw e;
            } catch (Exception e) {
                log.error("Error on reading \"source\", \"translatedFieldType\" and \"key\" properties from JSON object", e);
                throw new LocalizedServiceException(
                        "Invalid JSON object. \"source\", \"translatedFieldType\" and \"key\" properties are mandatory.",
                        "Atrybuty_source_translatedFieldType_i_key_sa_obowiazkowe");
            }

            Map<Locale, String> values = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String fieldName = field.getKey();
                // Each value_<code> property supplies one locale, e.g. value_de gives Locale de;
                // blank values and other properties are ignored.
                if (fieldName.startsWith("value_")) {
                    String locale = fieldName.substring("value_".length());
                    String value = field.getValue().asText();
                    if (StringUtils.isNotBlank(value)) {
                        values.put(new Locale(locale), value);
                    }
                }
            }

            translationsToImport.add(new ConfigElementTranslationToImportJson(TranslatedConfigElementType.valueOf(source),
                    key, TranslatedFieldType.valueOf(translatedFieldType), values));
        }

        return translationsToImport;
    }

    /**
     * Same check as the row-based overload, with messages that carry no row number.
     */
    private void validateSource(List<String> translationSources, String source) {
        if (!translationSources.contains(source)) {
            throw new LocalizedServiceException(
                    String.format("Unknown source [%s] found", source),
                    "Nieznane_zrodlo", new Object[]{source});
        }
    }

    /**
     * Same check as the row-based overload, with messages that carry no row number.
     */
    private void validateFieldType(String fieldType) {
        try {
            TranslatedFieldType.valueOf(fieldType);
        } catch (Exception e) {
            String className = TranslatedFieldType.class.getSimpleName();
            throw new LocalizedServiceException(
                    String.format("Invalid enum value [%s] for %s class", fieldType, className),
                    "Nieprawidlowa_wartosc_enuma_klasy", new Object[]{fieldType, className});
        }
    }

    /**
     * For index sources it loads the entity by translated id and joins parent and index names with
     * a semicolon, e.g. 'Invoices;Number'; other sources return the stored entity name.
     */
    @Override
    public String getConfigElementTranslationKey(ConfigElementTranslationDto translation) {
        switch (translation.getSource()) {
            case DOCUMENT_CLASS_INDEX: {
                DocumentClassIndex documentClassIndex = documentClassIndexFinder.findById(translation.getTranslatedEntityId());
                return String.format("%s;%s", documentClassIndex.getDocumentClass().getName(), documentClassIndex.getName());
            }
            case LINK_INDEX: {
                LinkIndex linkIndex = linkService.getLinkIndex(translation.getTranslatedEntityId(), new String[]{"link"});
                return String.format("%s;%s", linkIndex.getLink().getName(), linkIndex.getName());
            }
            default:
                return translation.getTranslatedEntityName();
        }
    }
}
