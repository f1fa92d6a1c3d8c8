package com.valdador.pwfl.archive;

import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

/**
 * Associations between document classes (a parent class and a child class joined by indexes).
 */
public interface DocumentClassAssociationService extends BaseFinder<DocumentClassAssociation, Long> {

	void createDocumentClassAssociation(DocumentClassAssociation documentClassAssociation);

	void deleteDocumentClassAssociation(DocumentClassAssociation documentClassAssociation);

	List<DocumentClassAssociation> getDocClassAssociationsForParentDocClass(Long documentClassId);

	List<DocumentClassAssociation> getDocClassAssociationsForChildDocClass(Long documentClassId);
}
