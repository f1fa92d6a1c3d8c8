/*
 * Declares lookups of share records belonging to one XPDL document, either all at once or as a
 * sorted, counted page.
 */
package com.valdador.pwfl.xpdl.share.dao.share;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.xpdl.share.entity.share.XpdlDocumentShare;

import java.util.List;

public interface XpdlDocumentShareDao extends EditableDao<XpdlDocumentShare, Long> {

    List<XpdlDocumentShare> getAllDocumentSharesForXpdlDocument(Long id);

    /**
     * Returns the requested page together with the unpaged match count.
     */
    CountedResult<XpdlDocumentShare> getDocumentSharesForXpdlDocument(Long id, Integer start, Integer limit, String orderBy, SortDirection orderDirection);
}
