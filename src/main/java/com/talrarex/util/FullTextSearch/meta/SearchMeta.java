package com.talrarex.util.FullTextSearch.meta;

import lombok.Getter;
import lombok.Setter;

/**
 * Parametry wyszukiwania pelnotekstowego: szukana fraza i czy zwracac fragment tresci z trafieniem.
 */
@Getter
@Setter
public class SearchMeta {

	private String phrase;

	private boolean showContent;
}
