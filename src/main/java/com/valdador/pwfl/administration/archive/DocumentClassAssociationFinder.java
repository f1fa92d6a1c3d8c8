/*
 * Query contract for DocumentClassAssociation keyed by Long, adding nothing to the generic finder.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.support.BaseFinder;

public interface DocumentClassAssociationFinder extends BaseFinder<DocumentClassAssociation, Long> {
}
