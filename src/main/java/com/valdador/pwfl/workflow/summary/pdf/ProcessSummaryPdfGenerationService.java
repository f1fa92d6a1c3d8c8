/*
 * Builds a PDF summary of one workflow process instance on a single A4 page flow: an information
 * block, a variable section, then history, comments and documents sections, added in that order.
 * generate loads the process context and variables once and resolves the XPDL package from the
 * process definition ID. It takes translations either from a five-minute in-memory cache or
 * straight from the translation service, and hands context, variables and translations to each
 * section builder. The variable section has two layouts: all named non-array variables sorted by
 * translated name plus every process table, or the row layout of an activity's form template.
 * Fonts are built in the constructor and the cache in init, so translation caching only works once
 * the bean has been post-constructed.
 */
package com.valdador.pwfl.workflow.summary.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.summary.form.ProcessSummaryFormItem;
import com.valdador.pwfl.workflow.summary.form.ProcessSummaryFormRow;
import com.valdador.pwfl.workflow.summary.form.ProcessSummaryFormTemplate;
import com.valdador.pwfl.workflow.summary.form.ProcessSummaryFormTemplateService;
import com.valdador.pwfl.workflow.summary.pdf.xpdl.ProcessSummaryPdfTable;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;
import com.valdador.pwfl.xpdl.XpdlTranslationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This service generates PDF of the given process instance based on formTemplate or process variables.
 */

@Service
@Slf4j
public class ProcessSummaryPdfGenerationService {

    /**
     * SimpleDateFormat is not thread-safe, and this field is shared by every call on the singleton
     * service, so each use of these formatters is synchronized on the instance.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * All three fonts share one Helvetica base font with Cp1250 encoding: regular 10 for values,
     * bold 10 for labels, bold 12 for section headers.
     */
    private final Font basicFont;
    private final Font tableHeaderFont;
    private final Font sectionHeaderFont;

    @Autowired
    private ProcessService processService;
    @Autowired
    private VariableFactory variableFactory;
    @Autowired
    private ProcessSummaryTableUtils tableUtils;
    @Autowired
    private ProcessSummaryPdfTableGenerator pdfTableGenerator;
    @Autowired
    private XpdlTranslationService xpdlTranslationService;
    @Autowired
    private ProcessSummaryTranslationHelper pdfTranslationHelper;
    @Autowired
    private ProcessSummaryFormTemplateService formTemplateService;
    @Autowired
    private PdfGenerationVariableFormatter pdfGenerationVariableFormatter;
    @Autowired
    private CacheFactory cacheFactory;
    /**
     * Keyed by package ID and locale, assigned only in init; a miss runs the cache's load function
     * instead of being returned empty.
     */
    private PlusWorkflowCache<TranslationCacheKey, Map<String, String>> translationCache;


    @PostConstruct
    private void init() {
        // On a miss the load function calls getTranslations with the key's fields, so a cached map
        // can be up to five minutes older than the translation source.
        InMemoryCacheConfig<TranslationCacheKey, Map<String, String>> cacheConfig = InMemoryCacheConfig.<TranslationCacheKey, Map<String, String>>builder()
                .expireAfterWrite(Duration.ofMinutes(5))
                .loadFunction(cacheKey -> getTranslations(cacheKey.getPackageId(), cacheKey.getLocale()))
                .build();

        this.translationCache = cacheFactory.createInMemoryCache(SystemCacheId.PROCESS_SUMMARY_TRANSLATION_CACHE, cacheConfig);
    }

    /**
     * Font creation errors surface as DocumentException or IOException from the constructor, so
     * the bean cannot be created without its fonts.
     */
    public ProcessSummaryPdfGenerationService() throws DocumentException, IOException {
        BaseFont baseFont = BaseFont.createFont("Helvetica", "Cp1250", BaseFont.EMBEDDED);
        this.basicFont = new Font(baseFont, 10);
        this.tableHeaderFont = new Font(baseFont, 10, Font.BOLD);
        this.sectionHeaderFont = new Font(baseFont, 12, Font.BOLD);
    }


    /**
     * This method generates PDF using iText library to the specified file.
     * If an activity definition ID is given, the form template of that activity is used for the PDF generation.
     * Otherwise all the process variables are included in the PDF file.
     *
     * @param processId                process instance ID
     * @param processDefId             process definition ID
     * @param activityDefId            activity definition ID
     * @param file                     file output for the PDF generated
     * @param locale                   locale of the document and translations to use in the document
     * @param useTranslationCache      whether to use cache for translations or to load them every time.
     *                                 Translations saved in the cache may not be up to date - use only if it is critical to return the response as fast as possible
     */
    public void generate(final String processId, final String processDefId, final String activityDefId, final File file, Locale locale, boolean useTranslationCache) throws IOException, DocumentException, ValidationException, BaseException, MarshalException, PdfGenerationException {
        // The context is read once here and the same map feeds the initiator line, every variable
        // value and every table, so all sections reflect one snapshot.
        Map<String, Object> context = processService.getProcessContext(processId);
        // The resulting map is later looked up by form item ID in the template layout, so its keys
        // must match the IDs used in the templates.
        Map<String, Variable> variables = variableFactory.createVariables(processId, null, context, false);
        XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
        // The package ID taken from here is both the translation cache key and the scope passed to
        // every translate call.
        org.enhydra.shark.xpdl.elements.Package processPackage = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);
        // Translations are resolved before the output stream is opened, so a failure while loading
        // them leaves the target file untouched.
        Map<String, String> translations = (useTranslationCache)
                ? translationCache.getUnchecked(new TranslationCacheKey(processPackage.getId(), locale))
                : getTranslations(processPackage.getId(), locale);

        // The stream is closed on every exit, including when a section builder throws partway
        // through the document.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            Document document = new Document(PageSize.A4);
            // The writer has to be attached before document.open, otherwise nothing added
            // afterwards reaches the file.
            PdfWriter.getInstance(document, fileOutputStream);

            document.open();
            addInformationSection(document, processId, context, locale);

            // A null activity ID selects the all-variables layout; any other value requires a
            // template file at the built path, and a missing file fails the whole generation with
            // an IOException.
            if (activityDefId == null) {
                addVariableSection(document, processPackage, processDefId, context, variables, translations, locale);
            } else {
                String templatePath = formTemplateService.buildFormTemplateFilePath(processPackage, processDefId, activityDefId);

                // The reader is closed once parsing and rendering finish, and only the parsed
                // template is used after that.
                try (Reader reader = new FileReader(templatePath)) {
                    ProcessSummaryFormTemplate formTemplate = formTemplateService.parseFormTemplate(reader);
                    addVariableSectionFromTemplate(formTemplate, document, processPackage, processDefId, activityDefId, context, variables, translations, locale);
                }
            }

            // History, comments and documents are added after either variable layout, so both
            // paths produce the same trailing sections.
            addHistorySection(document, processId, locale);
            addCommentsSection(document, processId, locale);
            addDocumentsSection(document, processId, locale);
            // Closing the document finalises the PDF before the surrounding try closes the stream.
            document.close();
        }
    }

    /**
     * Renders the process name as a header, then description, initiator and start time, each as a
     * bold label followed by a regular value on its own line.
     */
    private void addInformationSection(Document document, String processId, Map<String, Object> context, Locale locale) throws DocumentException {
        Process process = processService.getProcess(processId);
        Paragraph paragraph = new Paragraph();
        paragraph.setLeading(20f);
        paragraph.setSpacingAfter(15);

        paragraph.add(new Phrase(pdfTranslationHelper.getProcessName(process, locale) + "\n", sectionHeaderFont));
        paragraph.add(new Phrase(MessageHelper.getMessage("generate_summary_pdf_description", locale) + ": ", tableHeaderFont));
        paragraph.add(new Phrase(pdfTranslationHelper.getProcessDescription(process, locale) + "\n", basicFont));
        paragraph.add(new Phrase(MessageHelper.getMessage("generate_summary_pdf_initiator", locale) + ": ", tableHeaderFont));
        paragraph.add(new Phrase(pdfTranslationHelper.getInitiator(context) + "\n", basicFont));
        paragraph.add(new Phrase(MessageHelper.getMessage("generate_summary_pdf_started", locale) + ": ", tableHeaderFont));
        String startedTime;
        // The formatter is shared by concurrent calls on this singleton, so formatting is
        // serialised on the formatter object itself.
        synchronized (dateTimeFormatter) {
            startedTime = dateTimeFormatter.format(process.getStartedTime());
        }
        paragraph.add(new Phrase(startedTime, basicFont));

        document.add(paragraph);
    }

    private void addVariableSection(Document document, org.enhydra.shark.xpdl.elements.Package processPackage,
                                               String processDefId,
                                               Map<String, Object> context,
                                               Map<String, Variable> variables,
                                               Map<String, String> translations,
                                               Locale locale) throws DocumentException, IOException, PdfGenerationException {
        Paragraph variableParagraph = new Paragraph();
        variableParagraph.setLeading(20f);

        variableParagraph.add(new Phrase(MessageHelper.getMessage("generate_summary_pdf_process_variables", locale) + ":\n", sectionHeaderFont));
        // Array variables and variables with a blank name are left out of this list; the tables
        // added at the end of this method are rendered separately.
        List<Variable> nonArrayVariables = variables.values().stream()
                .filter(v -> !v.isArray())
                .filter(v -> StringUtils.isNotBlank(v.getName()))
                .collect(Collectors.toList());

        List<VariableParagraphEntry> paragraphEntries = new ArrayList<>();

        // Each entry pairs the translated display name with the value formatted for the requested
        // locale, so sorting below works on what the reader sees.
        for (Variable variable:nonArrayVariables) {
            String name = pdfTranslationHelper.translate(variable, processPackage.getId(), processDefId, translations);
            String value = pdfGenerationVariableFormatter.getStringValue(variable, context, locale);

            paragraphEntries.add(new VariableParagraphEntry(name, value));
        }

        // Sorting ignores case, so names "Beta", "amount", "city" come out as amount, Beta, city
        // rather than the plain String order Beta, amount, city.
        paragraphEntries.sort(Comparator.comparing(VariableParagraphEntry::getName, String.CASE_INSENSITIVE_ORDER));

        for(VariableParagraphEntry entry : paragraphEntries) {
            variableParagraph.add(new Phrase(entry.getName() + ": ", tableHeaderFont));
            variableParagraph.add(new Phrase(entry.getValue() + "\n", basicFont));
        }

        // All variable lines go into one paragraph with 20-point leading and are added as a single
        // element before any table.
        document.add(variableParagraph);

        // A null activity ID asks for the process-level tables; they are sorted by name with
        // case-sensitive natural order, unlike the variable entries above.
        List<ProcessSummaryPdfTable> tables = tableUtils.getProcessTables(processPackage, processDefId, null, translations, locale);
        tables.sort(Comparator.comparing(ProcessSummaryPdfTable::getName));

        for(ProcessSummaryPdfTable processTable : tables) {
            // This layout passes true for the boolean table option, while the template layout
            // passes false for the same generator call.
            Paragraph tableParagraph = pdfTableGenerator.getTableParagraph(processTable, processPackage, processDefId, true, context, variables, translations, locale);
            document.add(tableParagraph);
        }
    }

    private void addVariableSectionFromTemplate(ProcessSummaryFormTemplate formTemplate, Document document, org.enhydra.shark.xpdl.elements.Package processPackage,
                                           String processDefId,
                                           String activityDefId,
                                           Map<String, Object> context,
                                           Map<String, Variable> variables,
                                           Map<String, String> translations,
                                           Locale locale) throws DocumentException, IOException, PdfGenerationException {

        // The section header is a separate paragraph here, unlike the all-variables layout,
        // because each template row is added as its own table below it.
        Paragraph variableSectionHeader = new Paragraph(MessageHelper.getMessage("generate_summary_pdf_process_variables", locale) + ":", sectionHeaderFont);
        variableSectionHeader.setSpacingAfter(5f);
        document.add(variableSectionHeader);

        List<ProcessSummaryFormRow> rows = formTemplate.getRows();

        // Items whose type matches a PdfGenerationButtonTypes constant are removed in place from
        // the parsed template, before the column count is taken, so they neither render nor widen
        // the grid.
        rows.forEach(formRow-> formRow.getItems()
                .removeIf(formItem-> EnumUtils.isValidEnum(PdfGenerationButtonTypes.class, formItem.getType()))
        );

        // The grid width is the longest remaining row, or 1 when there are no rows; for rows of 1,
        // 3 and 2 items this gives 3 columns of 33.33 percent each.
        int numbersOfColumns = rows.stream().map(ProcessSummaryFormRow::getItems).mapToInt(List::size).max().orElse(1);
        float columnWidth = 100f / numbersOfColumns;
        float[] widthsArray = new float[numbersOfColumns];
        Arrays.fill(widthsArray, columnWidth);
        // Activity tables are fetched once and searched by ID for every VARIABLE_SET row instead
        // of being reloaded per row.
        List<ProcessSummaryPdfTable> tables = tableUtils.getActivityTables(processPackage, processDefId, activityDefId, translations, locale);

        for (ProcessSummaryFormRow row : rows) {
            List<ProcessSummaryFormItem> items = row .getItems();

            // A row made of exactly one VARIABLE_SET item is rendered as the activity table with
            // the same ID; when no table has that ID the row produces no output.
            if (items.size() == 1 && items.get(0).getType().equals("VARIABLE_SET")) {
                Optional<ProcessSummaryPdfTable> optionalProcessTable = tables.stream().filter(processTable -> processTable.getId().equals(items.get(0).getId())).findFirst();

                if (optionalProcessTable.isPresent()) {
                    Paragraph tableParagraph = pdfTableGenerator.getTableParagraph(optionalProcessTable.get(), processPackage, processDefId, false, context, variables, translations, locale);
                    document.add(tableParagraph);
                }
            } else if (items.size() > 0) {
                // Every row gets its own full-width table with the same column count and equal
                // widths, so cells line up vertically from row to row.
                PdfPTable table = new PdfPTable(numbersOfColumns);
                table.setWidthPercentage(100);
                table.setWidths(widthsArray);

                for (ProcessSummaryFormItem item : items) {
                    String variableName;
                    String variableValue;

                    // Known variables show a translated name and formatted value; an item ID with
                    // no variable still shows its translated ID as a label with an empty value.
                    if (variables.get(item.getId()) != null) {
                        Variable variable = variables.get(item.getId());
                        variableName = pdfTranslationHelper.translate(variable, processPackage.getId(), processDefId, translations) + ": ";
                        variableValue = pdfGenerationVariableFormatter.getStringValue(variable, context, locale);
                    } else {
                        variableName = pdfTranslationHelper.translate(item.getId(), processPackage.getId(), processDefId, translations) + ": ";
                        variableValue = "";
                    }

                    Paragraph paragraph = new Paragraph();
                    paragraph.add(new Phrase(variableName, tableHeaderFont));
                    paragraph.add(new Phrase(variableValue, basicFont));

                    // Cells have no border and no left padding so the label text lines up with the
                    // section header rather than looking like a grid.
                    PdfPCell cell = new PdfPCell();
                    cell.addElement(paragraph);
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setPaddingLeft(0f);
                    table.addCell(cell);
                }

                // pad the row with empty cells up to the full column count
                for(int i=0 ; i<(numbersOfColumns - items.size()) ; i++) {
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setPaddingLeft(0f);
                    table.addCell(cell);
                }

                document.add(table);
            }
        }
    }

    /**
     * A null comments table means there is nothing to list; the header then gets 5 points of
     * spacing and a no-comments message instead of 15 points and the table.
     */
    private void addCommentsSection(Document document, String processId, Locale locale) throws DocumentException {
        Paragraph commentsSectionHeader = new Paragraph(MessageHelper.getMessage("generate_summary_pdf_comments", locale), sectionHeaderFont);
        commentsSectionHeader.setSpacingBefore(25f);

        PdfPTable commentTable = pdfTableGenerator.generateCommentsTable(processId, locale);

        if (commentTable != null) {
            commentsSectionHeader.setSpacingAfter(15f);
            document.add(commentsSectionHeader);
            document.add(commentTable);
        } else {
            commentsSectionHeader.setSpacingAfter(5f);
            document.add(commentsSectionHeader);
            Paragraph noCommentsParagraph = new Paragraph(MessageHelper.getMessage("generate_summary_pdf_no_comments", locale), basicFont);
            document.add(noCommentsParagraph);
        }
    }

    /**
     * Mirrors the comments section: a null documents table switches from the table with 15 points
     * of spacing to a no-documents message with 5 points.
     */
    private void addDocumentsSection(Document document, String processId, Locale locale) throws DocumentException {
        Paragraph documentsSectionHeader = new Paragraph(MessageHelper.getMessage("generate_summary_pdf_document", locale), sectionHeaderFont);
        documentsSectionHeader.setSpacingBefore(25f);
        PdfPTable documentTable = pdfTableGenerator.generateDocumentsTable(processId, locale);

        if (documentTable != null) {
            documentsSectionHeader.setSpacingAfter(15f);
            document.add(documentsSectionHeader);
            document.add(documentTable);
        } else {
            documentsSectionHeader.setSpacingAfter(5f);
            document.add(documentsSectionHeader);
            Paragraph noDocumentsParagraph = new Paragraph(MessageHelper.getMessage("generate_summary_pdf_no_document", locale), basicFont);
            document.add(noDocumentsParagraph);
        }
    }

    /**
     * Unlike the comments and documents sections, the history header and table are always added,
     * with no empty-state message.
     */
    private void addHistorySection(Document document, String processId, Locale locale) throws DocumentException, BaseException {
        Paragraph historySectionHeader = new Paragraph(MessageHelper.getMessage("generate_summary_pdf_history", locale), sectionHeaderFont);
        historySectionHeader.setSpacingAfter(15);
        historySectionHeader.setSpacingBefore(25f);
        document.add(historySectionHeader);

        PdfPTable historyTable = pdfTableGenerator.generateHistoryTable(processId, locale);
        document.add(historyTable);
    }

    /**
     * Requests translations for just the one locale and returns that locale's map from the
     * per-locale result.
     */
    private Map<String, String> getTranslations(String packageId, Locale locale) {
        return xpdlTranslationService.getTranslations(packageId, Collections.singletonList(locale)).get(locale);
    }

    /**
     * Lombok generates equals and hashCode over packageId and locale, so two requests for the same
     * package and locale share one cache entry.
     */
    @Data
    @AllArgsConstructor
    private class TranslationCacheKey {
        private String packageId;
        private Locale locale;
    }

}
