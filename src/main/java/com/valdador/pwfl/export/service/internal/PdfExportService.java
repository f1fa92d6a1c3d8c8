/*
 * Renders an ExportModel as a landscape A4 PDF holding one table: a light-grey row of column
 * names, then one row per model row, all in a 7-point font. export first builds the table and font
 * into a context object, which the private steps then pass around. It then binds a writer and
 * registers the page-header event, fills the table, sets a page-number footer, opens the document
 * and adds the table as its only element. Binding the writer and setting the footer both happen
 * before open(), because iText applies them only to a document that is not yet open.
 */
package com.valdador.pwfl.export.service.internal;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.model.ExportRow;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PdfExportService implements AbstractExportService {

	@Override
	@SneakyThrows
	public void export(ExportModel model, OutputStream out, boolean checkTextAsNumber) {
        PdfExportContext context = initTable(model);
        // Margins in points: 60 left and right, 40 top and bottom; the header event draws into the
        // top margin.
        Document document = new Document(PageSize.A4.rotate(), 60, 60, 40, 40);
        document.addCreationDate();
        // An empty phrase with numbering switched on makes the footer show only the page number,
        // centred and without a border.
        HeaderFooter footer = new HeaderFooter(new Phrase("", context.getSmallFont()), true);
        footer.setBorder(Rectangle.NO_BORDER);
        footer.setAlignment(Element.ALIGN_CENTER);

        generateHeaderAndFooter(model, context, document, out);
        generatePDFTable(model, context);
        document.setFooter(footer);
        document.open();
        document.add(context.getTable());
        document.close();
	}

	@Override
	public boolean supports(ExportExtension extension) {
		return extension == ExportExtension.PDF;
	}

    /**
     * One table column per model column, with equal relative widths and full page width. The font
     * falls back to Helvetica 7pt when the bundled Arial.ttf cannot be read, logging only a
     * warning. A missing resource yields a null stream, and reading it fails inside the same try
     * block, so it takes the same fallback.
     */
    private PdfExportContext initTable(ExportModel model) throws BadElementException {
		PdfPTable tablePDF = new PdfPTable(model.getColumns().size());
        initializeColumnWidths(model, tablePDF);
        setCellStyle(tablePDF.getDefaultCell());
        tablePDF.setWidthPercentage(100);
        Font smallFont = new Font(Font.HELVETICA, 7, Font.NORMAL, new Color(0, 0, 0));
        try (InputStream resRules = PdfExportService.class.getResourceAsStream("Arial.ttf")) {
            byte[] fontBytes = RandomAccessFileOrArray.InputStreamToArray(resRules);
            // Identity-H encoding with embedding lets cells show characters outside the standard
            // PDF fonts' Latin set.
            BaseFont baseFont = BaseFont.createFont("Arial.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, fontBytes, null);
            smallFont = new Font(baseFont, 7, Font.NORMAL, new Color(0, 0, 0));
        } catch (Exception ex) {
            log.warn("Cannot load Arial font: " + ex.getMessage());
        }

        return new PdfExportContext(tablePDF, smallFont);
    }

    @SneakyThrows
    private void generateHeaderAndFooter(ExportModel model, PdfExportContext context, Document document, OutputStream out) {
        // getInstance must run before document.open(), otherwise the document has no writer to
        // render into.
        PdfWriter writer = PdfWriter.getInstance(document, out);
        // Simulation runs have no real user context, so a fixed name is shown instead of the
        // current user's full name.
        String userName = SimulationUtils.isInSimulation() ? "admin" : UserContext.current().getUser().getFullName();
        writer.setPageEvent(new HeaderFooterEvent(model.getTitle(), userName, document, context.getSmallFont()));
    }

	/**
	 * Widths are relative shares of a total of 1, e.g. 4 columns get 0.25 each, so every column
	 * takes an equal quarter of the table.
	 */
	@SneakyThrows
	private void initializeColumnWidths(ExportModel model, PdfPTable tablePDF) {
		final float totalWidth = 1;
		int columnsSize = model.getColumns().size();
		final float singleColumnWidth = totalWidth / columnsSize;

		final float[] widths = new float[columnsSize];
		Arrays.fill(widths, singleColumnWidth);
		tablePDF.setWidths(widths);
	}

    private void generatePDFTable(ExportModel model, PdfExportContext context) {
        generateHeaders(model, context);
        generateRows(model, context);
    }

    private void generateHeaders(ExportModel model, PdfExportContext context) {
        model.getColumns().forEach(column -> {
            String headerName = column.getName();
            PdfPCell cell = getCell(headerName, context.getSmallFont());
            // 0.9 gray fill is a light grey; 1 would be white.
            cell.setGrayFill(0.9f);
            context.getTable().addCell(cell);

        });
        // Marks the first row as a header, so iText repeats it at the top of each page the table
        // spills onto.
        context.getTable().setHeaderRows(1);
    }

	/**
	 * The row count comes from the first column, so every column must hold at least that many
	 * rows, and a model with no columns fails at get(0). Cells are added row by row, and the table
	 * wraps after each columns.size() cells.
	 */
	private void generateRows(ExportModel model, PdfExportContext context) {
        List<ExportColumn> columns = model.getColumns();
        int rowsNumber = columns.get(0).getRows().size();
        for (int rowIndex = 0; rowIndex < rowsNumber; rowIndex++) {
            for (ExportColumn column : columns) {
                String stringValue = column.getRows().get(rowIndex).getValue();
                PdfPCell cell = getCell(stringValue, context.getSmallFont());
                context.getTable().addCell(cell);
            }
        }
    }

    private PdfPCell getCell(String value, Font smallFont) {
        // trimToEmpty turns a null value into an empty cell and drops surrounding whitespace.
        PdfPCell cell = new PdfPCell(new Paragraph(StringUtils.trimToEmpty(value), smallFont));
        setCellStyle(cell);
        // Fixed leading of 8 points with no font-size multiplier keeps 7-point lines tight.
        cell.setLeading(8, 0);
        return cell;

    }

    private void setCellStyle(PdfPCell cell) {
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        // Using the ascender measures the 4-point top padding from the top of the glyphs rather
        // than from the line box.
        cell.setUseAscender(true);
        cell.setPaddingTop(4);
        cell.setPaddingBottom(4);
    }

}
