/*
 * Draws a three-cell band above each page's body: the description on the left, the user centred
 * and a timestamp on the right, with only bottom borders. The table is built once in the
 * constructor, so the timestamp is fixed when the event is created, and onEndPage redraws the same
 * rows on every page.
 */
package com.valdador.pwfl.export.service.internal.stream;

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

        // writeSelectedRows needs an absolute width; this uses the page's content width between
        // the margins.
        header.setTotalWidth(document.right() - document.left());
        header.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
        header.getDefaultCell().disableBorderSide(Rectangle.TOP);
        header.getDefaultCell().disableBorderSide(Rectangle.LEFT);
        header.getDefaultCell().disableBorderSide(Rectangle.RIGHT);
        header.getDefaultCell().setPaddingBottom(5f);
        header.addCell(new Phrase(description, font));
        // The default cell is re-aligned before each addCell, so each of the three cells gets its
        // own alignment.
        header.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        header.addCell(new Phrase(user, font));
        header.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
        header.addCell(new Phrase(getCurrentDate(), font));

    }

    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte contentByte = writer.getDirectContent();
        // Rows 0 to -1 means all rows, drawn 35 points above the top edge of the body area, inside
        // the top margin.
        header.writeSelectedRows(0, -1, document.leftMargin(), document.top() + 35, contentByte);
    }

    private String getCurrentDate() {
        // Formatted in the JVM's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(Calendar.getInstance().getTime());
    }

}
