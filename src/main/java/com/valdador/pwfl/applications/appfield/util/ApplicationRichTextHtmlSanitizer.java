package com.valdador.pwfl.applications.appfield.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Czysci HTML pola typu rich text: zostawia znaczniki formatowania tekstu, usuwa skrypty,
 * atrybuty zdarzen i niebezpieczne adresy.
 */
public final class ApplicationRichTextHtmlSanitizer {

    private static final Safelist SAFELIST = Safelist.relaxed()
            .addAttributes(":all", "style")
            .addTags("s", "hr", "span");

    private ApplicationRichTextHtmlSanitizer() {
    }

    /**
     * Null stays null.
     */
    public static String sanitize(String html) {
        if (html == null) {
            return null;
        }
        return Jsoup.clean(html, "", SAFELIST, new Document.OutputSettings().prettyPrint(false));
    }
}
