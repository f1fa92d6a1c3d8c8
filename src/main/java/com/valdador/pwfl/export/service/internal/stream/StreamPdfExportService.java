/*
 * Renders a stream export model as a landscape A4 PDF holding one table: a grey header row with
 * the column names, then one cell per row value, all in a 7-point font. initTable first builds the
 * table and font that every later step shares through PdfExportContext. The writer and its page
 * event are then bound to the document, the table is filled and the footer set, and only after
 * that is the document opened, given the table and closed.
 */
package com.valdador.pwfl.export.service.internal.stream;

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
import com.valdador.pwfl.export.model.stream.StreamExportModel;
import com.valdador.pwfl.export.model.stream.StreamExportRow;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class StreamPdfExportService implements AbstractStreamExportService {

	@Override
	@SneakyThrows
	public <T> void export(StreamExportModel<T> model, OutputStream out, boolean checkTextAsNumber) {
		// The context's font is used by the footer, the page event and every cell, so it has to
		// exist before any of them is built.
		PdfExportContext context = initTable(model);
		// Rotating A4 gives landscape; the margins are 60 points left and right and 40 points top
		// and bottom.
		Document document =
				new Document(PageSize.A4.rotate(),
					60f,
					60f,
					40f,
					40f);
		document.addCreationDate();
		// An empty phrase with numbered set to true makes the footer show only the page number.
		HeaderFooter footer = new HeaderFooter(new Phrase("", context.getSmallFont()), true);
		footer.setBorder(Rectangle.NO_BORDER);
		footer.setAlignment(Element.ALIGN_CENTER);

		// The writer must be bound to the document and the stream before document.open(), or
		// nothing reaches out.
		generateHeaderAndFooter(model, context, document, out);
		generatePDFTable(model, context);

		// The footer is set before open so that the first page carries it too.
		document.setFooter(footer);
		document.open();
		document.add(context.getTable());
		document.close();
	}

	@Override
	public boolean supports(ExportExtension extension) {
		// Only the PDF extension is handled.
		return extension == ExportExtension.PDF;
	}

	private <T> PdfExportContext initTable(StreamExportModel<T> model) throws BadElementException {
		PdfPTable tablePDF = new PdfPTable(model.getColumns().size());
		initializeColumnWidths(model, tablePDF);
		setCellStyle(tablePDF.getDefaultCell());
		tablePDF.setWidthPercentage(100);

		// Helvetica is the default, and it stays in use if the Arial resource cannot be read.
		Font smallFont = new Font(Font.HELVETICA, 7, Font.NORMAL, new Color(0, 0, 0));
		// Load Unicode-capable Arial font from resources
		try (InputStream stream = StreamPdfExportService.class.getResourceAsStream("Arial.ttf")) {
			byte[] bytes = RandomAccessFileOrArray.InputStreamToArray(stream);
			// IDENTITY_H encoding with an embedded font lets characters outside Latin-1 render; a
			// missing resource or any other failure lands in the catch below.
			BaseFont baseFont = BaseFont.createFont("Arial.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, bytes, null);
			smallFont = new Font(baseFont, 7, Font.NORMAL, new Color(0, 0, 0));
		} catch (Exception e) {
			// Fall back to Helvetica if font loading fails
			log.warn("Cannot load Arial font: " + e.getMessage());
		}
		return new PdfExportContext(tablePDF, smallFont);
	}

	@SneakyThrows
	private <T> void generateHeaderAndFooter(StreamExportModel<T> model, PdfExportContext context, Document document,
			OutputStream out) {
		PdfWriter writer = PdfWriter.getInstance(document, out);
		// The page event gets the title, the full name from UserContext.current(), the document
		// and the shared font.
		writer.setPageEvent(new HeaderFooterEvent(model.getTitle(), UserContext.current().getUser().getFullName(), document,
				context.getSmallFont()));
	}

	@SneakyThrows
	private <T> void initializeColumnWidths(StreamExportModel<T> model, PdfPTable tablePDF) {
		// Widths are relative, so each column gets 1/n of the table; with 4 columns each is 0.25,
		// stretched to the full page width by setWidthPercentage(100).
		float totalWidth = 1.0f;
		int columnsSize = model.getColumns().size();
		float singleColumnWidth = totalWidth / (float) columnsSize;
		float[] widths = new float[columnsSize];
		Arrays.fill(widths, singleColumnWidth);
		tablePDF.setWidths(widths);
	}

	private <T> void generatePDFTable(StreamExportModel<T> model, PdfExportContext context) {
		generateHeaders(model, context);
		generateRows(model, context);
	}

	private <T> void generateHeaders(StreamExportModel<T> model, PdfExportContext context) {
		model.getColumns().forEach(column -> {
			String headerName = column.getName();
			PdfPCell cell = getCell(headerName, context.getSmallFont());
			cell.setGrayFill(0.9f);
			context.getTable().addCell(cell);
		});
		// Marks the column-name row as a header that is repeated on each page.
		context.getTable().setHeaderRows(1);
	}

	private <T> void generateRows(StreamExportModel<T> model, PdfExportContext context) {
		// Cells fill the table left to right and wrap after each column count, so every row must
		// give one value per column to stay aligned.
		for(StreamExportRow dataRow : model) {
			List<String> columnValues = dataRow.getValues();
			for(String columnValue : columnValues) {
				PdfPCell cell = getCell(columnValue, context.getSmallFont());
				context.getTable().addCell(cell);
			}
		}
	}

	private PdfPCell getCell(String value, Font smallFont) {
		try {
			// trimToEmpty turns null into an empty cell and strips outer whitespace.
			PdfPCell cell = new PdfPCell(new Paragraph(StringUtils.trimToEmpty(value), smallFont));
			setCellStyle(cell);
			// Sets a fixed 8-point leading with no factor, just above the 7-point font.
			cell.setLeading(8, 0);
			return cell;
		} catch (Throwable e) {
			throw e;
		}
	}

	private void setCellStyle(PdfPCell cell) {
		cell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
		cell.setUseAscender(true);
		// Gives 4 points of padding above and below, measured from the font ascender because
		// useAscender is set.
		cell.setPaddingTop(2f * 2f);
		cell.setPaddingBottom(2f * 2f);
	}

}
