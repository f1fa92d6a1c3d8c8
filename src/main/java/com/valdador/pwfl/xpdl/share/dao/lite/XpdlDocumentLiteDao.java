/*
 * Data-access contract for lightweight XPDL document records that adds user-scoped and share-state
 * queries to the generic editable DAO. The paged methods return one page together with the total
 * match count.
 */
package com.valdador.pwfl.xpdl.share.dao.lite;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;

import java.util.List;

public interface XpdlDocumentLiteDao extends EditableDao<XpdlDocumentLite, Long> {

    CountedResult<XpdlDocumentLite> getXpdlDocumentLiteForUser(Integer start, Integer limit,
            String sortField, SortDirection sortDirection, String userId);

    CountedResult<XpdlDocumentLiteView> getAllXpdlDocumentsLiteInProgress(Integer start, Integer limit);

    List<XpdlDocumentLite> getAllXpdlDocumentsLiteForUser(String userName);

}
