/*
 * Turns a source object into an indexable document, optionally stamping it with an indexing id and
 * date.
 */
package com.valdador.pwfl.indexer.converter;

import com.valdador.pwfl.indexer.model.AbstractDocument;

import java.util.Date;

public interface AbstractConverter<E, M extends AbstractDocument> {
    M convert(E source);

    M convert(E source, String indexingId, Date indexingDate);
}
