/*
 * Fills the merge fields of a DOCX template with process and caller values, then writes the result
 * as DOCX or PDF. generateForProcess builds one value map and fills the body, then each header and
 * footer, and only then opens the output file. fill descends from body elements into table cells
 * down to paragraphs, where both simple field runs and complex field results are rewritten through
 * fieldName and setText. writePdf and toPdfTable copy only the body text into the PDF.
 */
package com.valdador.pwfl.archive;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFieldRun;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Pliki Word z szablonu: pola korespondencji seryjnej szablonu (MERGEFIELD nazwa, proste i złożone) dostają
 * wartości zmiennych procesu i podanych pól (pola mają pierwszeństwo); pola bez wartości zostają bez zmian.
 * Wynik trafia do pliku filename jako DOCX albo PDF (tekst akapitów i tabel dokumentu).
 */
@Service
public class MSWordServiceImpl implements MSWordService {

	/**
	 * Takes the first token after MERGEFIELD, ignoring case and dropping surrounding quotes. "
	 * MERGEFIELD clientName \* MERGEFORMAT" gives clientName, and "mergefield "amount"" gives
	 * amount. An instruction of any other field type gives no match.
	 */
	private static final Pattern MERGE_FIELD = Pattern.compile("^\\s*MERGEFIELD\\s+\"?([^\"\\s]+)\"?", Pattern.CASE_INSENSITIVE);

	@Autowired
	private ProcessService processService;

	/**
	 * filenameIndexName: żaden wywołujący nie nazywa pliku indeksem, plik wynikowy to zawsze filename.
	 */
	@Override
	public void generateForProcess(File template, String processKey, String filenameIndexName, Map<String, Object> fields,
			WordTemplateOutputFormat format, String filename) {
		// When processKey and fields are both null, the map stays empty and every field keeps its
		// template text.
		Map<String, Object> values = new HashMap<>();
		if (processKey != null) {
			values.putAll(processService.getProcessContext(processKey));
		}
		if (fields != null) {
			values.putAll(fields);
		}
		try (InputStream in = new FileInputStream(template); XWPFDocument document = new XWPFDocument(in)) {
			fill(document.getBodyElements(), values);
			for (XWPFHeader header : document.getHeaderList()) {
				fill(header.getBodyElements(), values);
			}
			for (XWPFFooter footer : document.getFooterList()) {
				fill(footer.getBodyElements(), values);
			}
			// The output file is opened only after filling, so a template that cannot be read or
			// parsed leaves no file behind. Any format other than DOCX, null included, writes a
			// PDF.
			try (OutputStream out = new FileOutputStream(filename)) {
				if (format == WordTemplateOutputFormat.DOCX) {
					document.write(out);
				} else {
					writePdf(document, out);
				}
			}
		} catch (IOException | DocumentException e) {
			throw new ServiceException("Could not generate file [" + filename + "] from template [" + template + "]", e);
		}
	}

	/**
	 * Only paragraphs and tables are visited, and other body element types are skipped. Nested
	 * tables are reached because each cell's body elements pass through this method again.
	 */
	private void fill(List<IBodyElement> elements, Map<String, Object> values) {
		for (IBodyElement element : elements) {
			if (element instanceof XWPFParagraph) {
				fill((XWPFParagraph) element, values);
			} else if (element instanceof XWPFTable) {
				for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
					for (XWPFTableCell cell : row.getTableCells()) {
						fill(cell.getBodyElements(), values);
					}
				}
			}
		}
	}

	/**
	 * Pole złożone: begin, instrukcja (MERGEFIELD nazwa), separate, przebiegi wyniku, end; wynik dostaje wartość
	 * w pierwszym przebiegu, pozostałe przebiegi wyniku są czyszczone.
	 */
	private void fill(XWPFParagraph paragraph, Map<String, Object> values) {
		// Parse state belongs to one paragraph. instruction is non-null between a begin and its
		// end, field is set only after separate, and resultWritten lets only the first result run
		// take the value. A field whose begin and end lie in different paragraphs is therefore not
		// filled.
		StringBuilder instruction = null;
		String field = null;
		boolean inResult = false;
		boolean resultWritten = false;
		for (XWPFRun run : paragraph.getRuns()) {
			if (run instanceof XWPFFieldRun) {
				// A simple field carries its instruction on the run itself. A name missing from
				// the map leaves the run untouched, but a key mapped to null writes an empty
				// string, because containsKey is checked rather than the value.
				String name = fieldName(((XWPFFieldRun) run).getFieldInstruction());
				if (name != null && values.containsKey(name)) {
					setText(run, values.get(name));
				}
				continue;
			}
			CTR ctr = run.getCTR();
			if (!ctr.getFldCharList().isEmpty()) {
				for (CTFldChar fldChar : ctr.getFldCharList()) {
					STFldCharType.Enum type = fldChar.getFldCharType();
					if (type == STFldCharType.BEGIN) {
						instruction = new StringBuilder();
						field = null;
						inResult = false;
					} else if (type == STFldCharType.SEPARATE && instruction != null) {
						field = fieldName(instruction.toString());
						inResult = true;
						resultWritten = false;
					} else if (type == STFldCharType.END) {
						instruction = null;
						field = null;
						inResult = false;
					}
				}
			} else if (instruction != null && !inResult) {
				for (CTText text : ctr.getInstrTextList()) {
					instruction.append(text.getStringValue());
				}
			} else if (inResult && field != null && values.containsKey(field)) {
				// For a field with value Anna, result runs "«", "name", "»" become "Anna", "", "",
				// and the first run's formatting is kept.
				setText(run, resultWritten ? "" : values.get(field));
				resultWritten = true;
			}
		}
	}

	private static String fieldName(String instruction) {
		if (instruction == null) {
			return null;
		}
		Matcher matcher = MERGE_FIELD.matcher(instruction);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static void setText(XWPFRun run, Object value) {
		CTR ctr = run.getCTR();
		// Text elements are removed from the end down to index 1. At most one remains, at index 0,
		// and setText overwrites it, so the run shows only the new value.
		for (int i = ctr.sizeOfTArray() - 1; i > 0; i--) {
			ctr.removeT(i);
		}
		run.setText(value == null ? "" : value.toString(), 0);
	}

	private void writePdf(XWPFDocument source, OutputStream out) throws DocumentException, IOException {
		// Only body paragraphs and tables are rendered. Headers and footers, though filled, are
		// not written, and neither is formatting.
		Font font = new Font(BaseFont.createFont("Helvetica", "Cp1250", BaseFont.EMBEDDED), 10);
		Document document = new Document(PageSize.A4);
		PdfWriter writer = PdfWriter.getInstance(document, out);
		document.open();
		// Marking the page non-empty lets close succeed even when the body has no paragraph or
		// table.
		writer.setPageEmpty(false);
		for (IBodyElement element : source.getBodyElements()) {
			if (element instanceof XWPFParagraph) {
				document.add(new Paragraph(((XWPFParagraph) element).getText(), font));
			} else if (element instanceof XWPFTable) {
				document.add(toPdfTable((XWPFTable) element, font));
			}
		}
		document.close();
	}

	private PdfPTable toPdfTable(XWPFTable table, Font font) {
		// The column count is the largest cell count of any row, with a minimum of 1, and
		// completeRow pads shorter rows. For example, rows of 3 and 2 cells give 3 columns, and
		// the second row gets one empty cell.
		int columns = 1;
		for (XWPFTableRow row : table.getRows()) {
			columns = Math.max(columns, row.getTableCells().size());
		}
		PdfPTable pdfTable = new PdfPTable(columns);
		pdfTable.setWidthPercentage(100);
		for (XWPFTableRow row : table.getRows()) {
			for (XWPFTableCell cell : row.getTableCells()) {
				pdfTable.addCell(new PdfPCell(new Phrase(cell.getText(), font)));
			}
			pdfTable.completeRow();
		}
		return pdfTable;
	}
}
