/*
 * Read-only lookups of document class actions: by class and event, by process definition and
 * event, or by class with given associations fetched.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;
import com.talrarex.util.documents.DocumentEventTypes;
import java.util.List;

public interface DocumentClassActionFinder extends BaseFinder<DocumentClassAction, Long> {

	List<DocumentClassAction> findByType(Long docClassId, DocumentEventTypes eventType);

	List<DocumentClassAction> findDocumentClassActionByProcessDefId(String procDefId, DocumentEventTypes eventType);

	List<DocumentClassAction> findByDocumentClass(Long dcId, String ... joins);
}
