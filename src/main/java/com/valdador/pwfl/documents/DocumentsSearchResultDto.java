/*
 * Immutable search result: matched files, the phrase searched and a showContent flag.
 */
package com.valdador.pwfl.documents;

import java.util.List;

public record DocumentsSearchResultDto(List<DocumentsSearchResultFileDto> searchResultFiles, String phrase,
                                       Boolean showContent) {
}
