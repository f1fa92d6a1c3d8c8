package com.valdador.pwfl.web.filter.urllist;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One entry of a filter's list of paths (relative to the application); an entry ending in "*"
 * stands for every path with that prefix.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UrlListItem {

    private final String url;

    public static UrlListItem basicUrlItem(String url) {
        return new UrlListItem(url);
    }
}
