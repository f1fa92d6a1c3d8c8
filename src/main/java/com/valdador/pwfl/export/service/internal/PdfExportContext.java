/*
 * Bundles the PDF table being filled with the font used for its cells, so build steps share both.
 */
package com.valdador.pwfl.export.service.internal;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
class PdfExportContext {
private PdfPTable table;
private Font smallFont;
}
