package com.valdador.pwfl.security;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.stereotype.Component;

@Component
public class CustomRedirectHelperImpl implements CustomRedirectHelper {
    /**
     * Sanitizes the provided HTML using the basic safelist, additionally
     * allowing the {@code style} attribute on all elements.
     *
     * @param html raw HTML supplied by the client
     * @return sanitized HTML safe for rendering into the response
     */
    public String sanitizeRedirectHtml(String html) {
        // The basic safelist strips scripts and most attributes; only style is added on every
        // element.
        return Jsoup.clean(html, Safelist.basic().addAttributes(":all", "style"));
    }
}
