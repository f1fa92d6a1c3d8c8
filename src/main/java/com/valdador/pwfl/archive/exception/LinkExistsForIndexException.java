package com.valdador.pwfl.archive.exception;

import lombok.Getter;

/**
 * Thrown when an index of a document class is changed or removed while links (document sets) are
 * joined to it; links holds their names, comma separated.
 */
@Getter
public class LinkExistsForIndexException extends RuntimeException {

    private final String links;

    public LinkExistsForIndexException(String links) {
        super("Index is used by document sets: " + links);
        this.links = links;
    }
}
