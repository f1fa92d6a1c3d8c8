/*
 * Contract for creating, editing, deleting and reading lightweight XPDL document records, layered
 * on the generic editable-service operations keyed by Long ids. Listings come in three forms: a
 * counted page for one user, a full list for one user, or a counted page of view rows for shared
 * documents.
 */
package com.valdador.pwfl.xpdl.share.service.lite;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.xpdl.share.dao.lite.XpdlDocumentLiteView;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteCreateDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteUpdateDto;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;

import java.util.List;

public interface XpdlDocumentLiteService extends EditableService<XpdlDocumentLite, Long> {
    Long createXpdlDocumentLite(XpdlDocumentLiteCreateDto createDto);

    void updateXpdlDocumentLite(Long id, XpdlDocumentLiteUpdateDto updateDto);

    void deleteXpdlDocumentLite(Long id);

    CountedResult<XpdlDocumentLiteDto> getXpdlDocumentsLiteForUser(Integer start, Integer limit, String orderBy, SortDirection direction, String userId);

    XpdlDocumentLiteDto getXpdlDocumentLite(Long id);


    /**
     * Takes a user name, whereas the paged variant takes a user id.
     */
    List<XpdlDocumentLiteDto> getAllXpdlDocumentaLiteForUser(final String userName);

    CountedResult<XpdlDocumentLiteView> getAllSharedXpdlDocumentsLite(final Integer start, final Integer limit);
}
