/*
 * Contract for recording share decisions on lightweight XPDL documents and listing them per
 * document. Create, accept and reject all take the same create DTO, and the listings come either
 * paged with a total or as one full list.
 */
package com.valdador.pwfl.xpdl.share.service.share;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.xpdl.share.dto.share.XpdlDocumentShareCreateDto;
import com.valdador.pwfl.xpdl.share.dto.share.XpdlDocumentShareDto;

import java.util.List;

public interface XpdlDocumentShareService {

    Long createXpdlDocumentShare(XpdlDocumentShareCreateDto createDto);

    CountedResult<XpdlDocumentShareDto> getDocumentSharesForXpdlDocument(Long id, Integer start, Integer limit, String orderBy, SortDirection direction);

    List<XpdlDocumentShareDto> getAllDocumentSharesForXpdlDocument(Long id);

    void acceptXpdlDocument(XpdlDocumentShareCreateDto accepDto);

    void rejectXpdlDocument(XpdlDocumentShareCreateDto rejectDto);
}
