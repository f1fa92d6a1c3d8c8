/*
 * Supplies a fixed list of content types treated as XSS-prone, kept as one semicolon-separated
 * constant.
 */
package com.valdador.pwfl.security;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class XSSContentTypeProvider {

    private static final String XSS_CONTENT_TYPES = "image/svg+xml;text/html;application/xhtml+xml;application/xml;text/xml;text/xsl;application/vnd.wap.xhtml+xml;text/rdf;application/rdf+xml;application/mathml+xml;text/vtt;text/cache-manifest";

    /**
     * Splits on each call; Arrays.asList gives a fixed-size list, so add or remove on it throws.
     */
    public List<String> getXSSProneContentTypes() {
        return Arrays.asList(XSS_CONTENT_TYPES.split(";"));
    }
}
