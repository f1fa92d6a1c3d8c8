package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.support.EditableDao;

public interface DocumentClassAssociationDao extends EditableDao<DocumentClassAssociation, Long> {

    /**
     * Whether an association of the same parent and child classes with the same index pairs exists.
     */
    boolean associationExists(DocumentClassAssociation documentClassAssociation);
}
