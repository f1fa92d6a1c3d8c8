/*
 * Builds the OpenPDF tables of a process summary: one table per variable-table definition, filled
 * from the process context, plus tables listing the process's documents, its activity history and
 * its comments. Each table starts with a numbered ordinal column and a row of grey header cells
 * with localized labels, then adds body cells row by row through the shared addCell helpers.
 * generateTable sets the empty flag and the values on the column objects it gets, so later reads
 * of those objects see them. All cells use fonts built once in the constructor, and one date
 * formatter is shared across calls under a lock.
 */
package com.valdador.pwfl.workflow.summary.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.talrarex.util.HistoryVariable;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.summary.pdf.xpdl.ProcessSummaryPdfColumn;
import com.valdador.pwfl.workflow.summary.pdf.xpdl.ProcessSummaryPdfTable;
import com.valdador.pwfl.workflow.variable.Variable;

import java.awt.Color;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessSummaryPdfTableGenerator {

    /**
     * Both fonts come from one Helvetica base font with CP1250 encoding and embedding on, so every
     * table cell and title renders with the same glyph set.
     */
    private final Font basicFont;
    private final Font tableHeaderFont;

    /**
     * Shared by every call on this Spring singleton; SimpleDateFormat is not thread-safe, so
     * formatDate locks on it.
     */
    private final SimpleDateFormat dateFormat;

    @Autowired
    private CommentService commentService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private DocumentClassService documentClassService;
    @Autowired
    private DocumentFinder documentFinder;
    @Autowired
    private UserFinder userFinder;

    @Autowired
    private ProcessSummaryTranslationHelper pdfTranslationHelper;
    @Autowired
    private PdfGenerationVariableFormatter pdfGenerationVariableFormatter;

    /**
     * Font creation can throw DocumentException or IOException, which escape the constructor and
     * make bean creation fail.
     */
    public ProcessSummaryPdfTableGenerator() throws DocumentException, IOException {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        BaseFont baseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, true);
        basicFont = new Font(baseFont, 10);
        tableHeaderFont = new Font(baseFont, 10, Font.BOLD);
    }

    /**
     * Places the generated table under a title paragraph in the header font, with 10 points of
     * spacing around it; the table's own top spacing is zeroed so the title sits right above it.
     */
    public Paragraph getTableParagraph(ProcessSummaryPdfTable processTable, Package processPackage, String processDefId, boolean showHidden, Map<String, Object> context, Map<String, Variable> variables, Map<String, String> translations, Locale locale) throws DocumentException, PdfGenerationException {
        Paragraph tableParagraph = new Paragraph(processTable.getTranslatedName(), tableHeaderFont);
        tableParagraph.setSpacingBefore(10);
        tableParagraph.setSpacingAfter(10);
        tableParagraph.setMultipliedLeading(1);
        PdfPTable table = generateTable(processTable, processPackage, processDefId, showHidden, context, variables, translations, locale);
        table.setSpacingBefore(0);
        tableParagraph.add(table);
        return tableParagraph;
    }

    /**
     * Resolves which columns to show, builds the header row, then turns each column's context
     * value into a list of cells and writes as many rows as the longest list. It returns a
     * header-only table when no column has content.
     */
    public PdfPTable generateTable(ProcessSummaryPdfTable processTable, Package processPackage, String processDefId, boolean showHidden, Map<String, Object> context, Map<String, Variable> variables, Map<String, String> translations, Locale locale) throws DocumentException, PdfGenerationException {
        List<ProcessSummaryPdfColumn> columns = processTable.getColumns();
        if (!showHidden) {
            columns = columns.stream()
                    .filter(column -> !column.isHidden())
                    .collect(Collectors.toList());
        }
        // A column survives only if its variable exists or its id has a translation; it is flagged
        // empty when the variable is missing, so it gets a header but only blank cells.
        columns = columns.stream()
                .filter(column -> variables.get(column.getVarId()) != null
                        || pdfTranslationHelper.translate(column.getVarId(), processPackage.getId(), processDefId, translations) != null)
                .peek(column -> column.setEmptyColumn(variables.get(column.getVarId()) == null))
                .collect(Collectors.toList());

        // One extra column holds the ordinal number of each row.
        int numberOfColumns = columns.size() + 1;
        PdfPTable table = new PdfPTable(numberOfColumns);
        table.setWidthPercentage(100);
        float[] widthsArray = new float[numberOfColumns];
        widthsArray[0] = 5; // Lp.
        // The remaining 95 units are split evenly, e.g. 3 data columns get 31.67 each next to the
        // ordinal's 5; with no data columns the fill range is empty and only the ordinal width is
        // set.
        Arrays.fill(widthsArray, 1, numberOfColumns, 95f / columns.size());
        table.setWidths(widthsArray);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_lp", locale), table);
        for (ProcessSummaryPdfColumn column : columns) {
            String headerValue;
            // Empty columns have no Variable, so the header is translated from the bare variable
            // id instead.
            if (column.isEmptyColumn()) {
                headerValue = pdfTranslationHelper.translate(column.getVarId(), processPackage.getId(), processDefId, translations);
            } else {
                Variable variable = variables.get(column.getVarId());
                headerValue = pdfTranslationHelper.translate(variable, processPackage.getId(), processDefId, translations);
            }
            addHeaderCell(headerValue, table);
        }

        // Each context value is split on ";" into one entry per row; the -1 limit keeps trailing
        // empties, so "a;;b;" gives four rows: "a", "", "b", "".
        columns.stream()
                .filter(column -> !column.isEmptyColumn())
                .forEach(column -> {
                    Object columnValue = context.get(column.getVarId());
                    if (columnValue != null) {
                        String[] values = columnValue.toString().split(";", -1);
                        // A value made only of blank parts, or no value at all, turns the column
                        // empty, so it prints blank cells in every row.
                        if (Arrays.stream(values).allMatch(StringUtils::isBlank)) {
                            column.setEmptyColumn(true);
                        } else {
                            column.setValues(values);
                        }
                    } else {
                        column.setEmptyColumn(true);
                    }
                });
        if (columns.stream().allMatch(ProcessSummaryPdfColumn::isEmptyColumn)) {
            return table;
        }

        // The row count is the longest value list among non-empty columns.
        int numberOfRows = columns.stream()
                .filter(column -> !column.isEmptyColumn())
                .mapToInt(column -> column.getValues().length)
                .max().orElse(0);

        // A single row whose cells are all empty strings also yields only the header row.
        if (numberOfRows == 1 && columns.stream()
                .filter(column -> !column.isEmptyColumn())
                .map(column -> column.getValues()[0])
                .allMatch(String::isEmpty)) {
            return table;
        }

        for (int i = 0; i < numberOfRows; i++) {
            addCell(String.valueOf(i + 1), table);
            for (ProcessSummaryPdfColumn column : columns) {
                if (column.isEmptyColumn()) {
                    addCell("", table);
                } else {
                    // Columns with fewer values than rows are padded; if column A has 3 values and
                    // B has 1, rows 2 and 3 of B get B's type default.
                    if (i >= column.getValues().length) {
                        addCell(getDefaultValue(column.getVarId(), processDefId, processPackage), table);
                        continue;
                    }
                    Variable variable = variables.get(column.getVarId());
                    // The formatter gets the row index as well as the raw string, so it can format
                    // per row.
                    String stringValue = pdfGenerationVariableFormatter.getStringValue(variable, i, column.getValues()[i], locale);
                    addCell(stringValue, table);
                }
            }
        }
        return table;
    }


    /**
     * Lists the process documents with ordinal, file name, description, document class name,
     * upload date and uploader; returns null, not a header-only table, when the process has no
     * documents.
     */
    public PdfPTable generateDocumentsTable(String processId, Locale locale) throws DocumentException {
        PdfPTable table = new PdfPTable(6);
        table.setWidthPercentage(100);
        table.setWidths(new int[]{5, 20, 15, 15, 15, 15});
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_lp", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_document_name", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_description", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_document_class", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_date", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_owner", locale), table);

        List<WfDocument> documents = documentFinder.getDocumentsFromProcess(processId, "documentClass");
        if (documents.isEmpty()) {
            return null;
        }
        int counter = 1;
        for (WfDocument document : documents) {
            addCell(String.valueOf(counter), table, true);
            addCell(document.getFile().getFileName(), table, true);
            addCell(document.getFile().getDescription(), table, true);
            addCell(documentClassService.get(document.getDocumentClassId()).getName(), table, true);
            addCell(formatDate(document.getFile().getFileDate()), table, true);
            // The uploader id is turned into a full name when the user is found.
            addCell(getFullName(document.getFile().getUploader()), table, true);
            counter++;
        }
        return table;
    }

    /**
     * Lists the process's activity history; unlike the documents and comments tables it always
     * returns the table, with only the header row when there is no history.
     */
    public PdfPTable generateHistoryTable(String processId, Locale locale) throws DocumentException, BaseException {
        PdfPTable table = new PdfPTable(6);
        table.setWidthPercentage(100);
        table.setWidths(new int[]{5, 20, 15, 15, 15, 15});
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_lp", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_activity_name", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_start_date", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_end_date", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_operative", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_status", locale), table);

        HistoryVariable[] historyVariables = HistoryVariable.getProcessHistory(processId);
        if (historyVariables.length > 0) {
            int counter = 1;
            for (HistoryVariable historyVariable : historyVariables) {
                addCell(String.valueOf(counter), table, true);
                addCell(historyVariable.getActivityName(), table, true);
                // History times are added as the strings HistoryVariable provides; they do not go
                // through formatDate.
                addCell(historyVariable.getActivityStartTime(), table, true);
                addCell(historyVariable.getActivityFinishTime(), table, true);
                addCell(historyVariable.getActivityPerformer(), table, true);
                addCell(historyVariable.getViewState(), table, true);
                counter++;
            }
        }
        return table;
    }

    /**
     * Lists process comments with author name, date, activity name and text, giving the text the
     * widest column (45 of 100 units); returns null when there are no comments.
     */
    public PdfPTable generateCommentsTable(String processId, Locale locale) throws DocumentException {
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setWidths(new int[]{5, 15, 15, 20, 45});
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_lp", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_author", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_date", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_activity_name", locale), table);
        addHeaderCell(MessageHelper.getMessage("generate_summary_pdf_comment", locale), table);

        List<Comment> comments = commentService.getCommentsForProcess(processId);
        if (comments.isEmpty()) {
            return null;
        }
        int counter = 1;
        for (Comment comment : comments) {
            addCell(String.valueOf(counter), table, true);
            addCell(getFullName(comment.getUserId()), table, true);
            addCell(formatDate(comment.getCommentDate()), table, true);
            addCell(activityService.getActivityName(comment.getProcessDefId(), comment.getActivityDefId()), table, true);
            addCell(comment.getComment(), table, true);
            counter++;
        }
        return table;
    }

    /**
     * Centered cells get 4 points of bottom padding and vertical middle alignment; the plain
     * overload leaves the cell layout as it is.
     */
    private void addCell(String text, PdfPTable table, boolean center) {
        Phrase phrase = new Phrase(text, basicFont);
        PdfPCell pdfPCell = new PdfPCell(phrase);
        if (center) {
            pdfPCell.setPaddingBottom(4);
            pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        }
        table.addCell(pdfPCell);
    }

    private void addCell(String text, PdfPTable table) {
        this.addCell(text, table, false);
    }

    /**
     * Locks the shared formatter, as concurrent format calls on one SimpleDateFormat can corrupt
     * its internal calendar.
     */
    private String formatDate(Object date) {
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Header cells use the regular font, centered both ways on a light grey background; bold is
     * used only for the title paragraph.
     */
    private void addHeaderCell(String text, PdfPTable table) {
        Phrase phrase = new Phrase(text, basicFont);
        PdfPCell cell = new PdfPCell(phrase);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBackgroundColor(new Color(229, 229, 229));
        table.addCell(cell);
    }

    /**
     * Falls back to the raw user id when no user is found or the user's full name is blank.
     */
    private String getFullName(String userId) {
        String fullName = userId;
        User user = userFinder.findByUserName(userId, false);
        if (user != null && StringUtils.isNotBlank(user.getFullName())) {
            fullName = user.getFullName();
        }
        return fullName;
    }

    /**
     * Finds the data field with this id in the process definition and derives a zero-like default
     * from its SUBTYPE extended attribute; a field without SUBTYPE, or no matching field, yields
     * an empty string.
     */
    private String getDefaultValue(String varId, String processDefId, Package processPackage) {
        final WorkflowProcess process = processPackage.getWorkflowProcess(processDefId);
        DataFields dataFields = process.getDataFields();
        for (Object dataFieldObject : dataFields.toElements()) {
            DataField dataField = (DataField) dataFieldObject;
            if (dataField.getId().equals(varId)) {
                final ExtendedAttributes extendedAttributes = dataField.getExtendedAttributes();
                final ExtendedAttribute extendedAttribute = extendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
                if (extendedAttribute != null) {
                    String value = extendedAttribute.getVValue();
                    // INTEGER gives "0"; FLOAT gives zero with two decimals using the configured
                    // separator, e.g. "0,00" when the separator is a comma.
                    if (value.equals("INTEGER")) {
                        return "0";
                    } else if (value.equals("FLOAT")) {
                        char decimalSeparator = SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0);
                        return "0" + decimalSeparator + "00";
                    }
                    // Any other subtype keeps scanning the remaining fields, ending with "" when
                    // none matches.
                    continue;
                }
                return "";
            }
        }
        return "";
    }

}
