/*
 * Builds a small DOCX template in a temporary directory and runs the Word service on it twice with
 * the same value map, once writing DOCX and once writing PDF. The template holds a simple merge
 * field, a complex merge field whose shown text is split over two runs, and a table cell whose
 * field has no value. The DOCX result is reopened with POI and checked paragraph by paragraph and
 * cell by cell. The PDF is read with PDFBox, and its extracted text is searched for the same three
 * lines.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

/**
 * Word template of the summary task (generation type TEMPLATE): the merge fields of the template, simple and complex,
 * get the given values, a field without a value stays as it is; the result is written as DOCX or as PDF.
 */
class MSWordServiceImplTest {

    /**
     * JUnit creates this directory for each test and deletes it afterwards; the template and both
     * outputs are written here.
     */
    @TempDir
    Path dir;

    /**
     * The service is built with new and has no dependencies set.
     */
    private final MSWordService service = new MSWordServiceImpl();

    @Test
    void mergeFieldsOfTheTemplateGetTheirValuesInDocxAndPdf() throws Exception {
        File template = template();
        // The map has no key "owner", because Map.of rejects null values, so leaving the key out
        // is how a field gets no value; amount is an Integer and must come out as the text 1250.
        Map<String, Object> fields = Map.of("processname", "Wniosek urlopowy", "amount", 1250);

        File docx = dir.resolve("out.docx").toFile();
        // The service writes the file at this absolute path itself, and the test then reopens it
        // from disk.
        service.generateForProcess(template, null, null, fields, WordTemplateOutputFormat.DOCX, docx.getAbsolutePath());
        try (InputStream in = new FileInputStream(docx); XWPFDocument document = new XWPFDocument(in)) {
            // getText joins every run of the paragraph, so any placeholder text left next to the
            // value would make this comparison fail.
            assertEquals("Process: Wniosek urlopowy", document.getParagraphArray(0).getText());
            // The placeholder split over the runs «am and ount» must be replaced as one value, and
            // the " PLN" run after the field's END must stay.
            assertEquals("Amount: 1250 PLN", document.getParagraphArray(1).getText());
            // A field whose key is missing keeps its shown result, guillemets included.
            assertEquals("Owner: «owner»", document.getTables().get(0).getRow(0).getCell(0).getText());
        }

        File pdf = dir.resolve("out.pdf").toFile();
        service.generateForProcess(template, null, null, fields, WordTemplateOutputFormat.PDF, pdf.getAbsolutePath());
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // The stripper returns the text of every page with its own line breaks, so the checks
            // use contains and pass the whole text as the failure message.
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("Process: Wniosek urlopowy"), text);
            assertTrue(text.contains("Amount: 1250 PLN"), text);
            assertTrue(text.contains("Owner: «owner»"), text);
        }
    }

    /** "Process: «processname»" (simple field), "Amount: «amount» PLN" (complex field), a table cell with «owner». */
    private File template() throws Exception {
        try (XWPFDocument document = new XWPFDocument()) {
            XWPFParagraph process = document.createParagraph();
            process.createRun().setText("Process: ");
            // fldSimple puts the whole field, instruction and shown result, into one element of
            // the paragraph XML.
            CTSimpleField simple = process.getCTP().addNewFldSimple();
            simple.setInstr(" MERGEFIELD processname \\* MERGEFORMAT ");
            simple.addNewR().addNewT().setStringValue("«processname»");

            XWPFParagraph amount = document.createParagraph();
            amount.createRun().setText("Amount: ");
            // The complex field is a chain of runs: BEGIN, the instruction text, SEPARATE, the
            // result runs and END; the instruction has two spaces before amount, so the field name
            // must be read past extra whitespace.
            amount.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
            amount.createRun().getCTR().addNewInstrText().setStringValue(" MERGEFIELD  amount ");
            amount.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
            // The shown result is split over two runs, so no single run holds the whole
            // placeholder.
            amount.createRun().setText("«am");
            amount.createRun().setText("ount»");
            CTR end = amount.createRun().getCTR();
            end.addNewFldChar().setFldCharType(STFldCharType.END);
            // This run comes after END and is ordinary text that the merge must not touch.
            amount.createRun().setText(" PLN");

            // createTable(1, 1) gives one cell that already holds one paragraph, which is why
            // paragraph 0 is taken rather than created.
            XWPFTable table = document.createTable(1, 1);
            XWPFParagraph cell = table.getRow(0).getCell(0).getParagraphArray(0);
            cell.createRun().setText("Owner: ");
            CTSimpleField owner = cell.getCTP().addNewFldSimple();
            owner.setInstr(" MERGEFIELD owner ");
            owner.addNewR().addNewT().setStringValue("«owner»");

            // The template is written before the document is closed by the try, and the file stays
            // in the temporary directory for both service calls.
            File file = dir.resolve("template.docx").toFile();
            try (OutputStream out = new FileOutputStream(file)) {
                document.write(out);
            }
            return file;
        }
    }
}
