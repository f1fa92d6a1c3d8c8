/*
 * Page event for an iText (com.lowagie) PDF that stamps the same three-cell header on every page:
 * the description on the left, the user in the centre and a timestamp on the right. The table is
 * built once in the constructor, so every page shows the construction time, not the time that page
 * was written.
 */
package com.valdador.pwfl.export.service.internal;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class HeaderFooterEvent extends PdfPageEventHelper {

	private PdfPTable header = new PdfPTable(3);

	HeaderFooterEvent(String description, String user, Document document, Font font) {
		// writeSelectedRows needs an absolute total width; this one spans the document's text area
		// from the left to the right margin.
		header.setTotalWidth(document.right() - document.left());
		header.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
		header.getDefaultCell().disableBorderSide(Rectangle.TOP);
		header.getDefaultCell().disableBorderSide(Rectangle.LEFT);
		header.getDefaultCell().disableBorderSide(Rectangle.RIGHT);
		header.getDefaultCell().setPaddingBottom(5f);
		header.addCell(new Phrase(description, font));
		header.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
		header.addCell(new Phrase(user, font));
		header.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
		header.addCell(new Phrase(getCurrentDate(), font));
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte contentByte = writer.getDirectContent();

		// Rows 0 to -1 means all rows; the table is drawn from the left margin, with its top 35
		// points above the top of the content area.
		header.writeSelectedRows(0, -1, document.leftMargin(), document.top() + 35, contentByte);
	}

	/**
	 * A new formatter is created on each call, so nothing is shared between threads.
	 */
	private String getCurrentDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(Calendar.getInstance().getTime());
	}

}
