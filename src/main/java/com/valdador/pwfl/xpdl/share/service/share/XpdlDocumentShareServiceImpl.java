/*
 * Records share entries for lightweight XPDL documents. Create, accept and reject each look up the
 * referenced document through XpdlDocumentLiteService, build a new share entity with a fixed state
 * and the current UTC time, and save it. Accept and reject never load or modify an earlier share;
 * each call builds another entity with its own state. Listings read shares by document id from the
 * DAO and map them to DTOs, and every public method runs in the class-level transaction.
 */
package com.valdador.pwfl.xpdl.share.service.share;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.xpdl.share.dao.share.XpdlDocumentShareDao;
import com.valdador.pwfl.xpdl.share.dto.share.XpdlDocumentShareCreateDto;
import com.valdador.pwfl.xpdl.share.dto.share.XpdlDocumentShareDto;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;
import com.valdador.pwfl.xpdl.share.entity.share.XpdlDocumentShare;
import com.valdador.pwfl.xpdl.share.entity.share.state.XpdlShareState;
import com.valdador.pwfl.xpdl.share.exception.XpdlDocumentShareNotFoundException;
import com.valdador.pwfl.xpdl.share.exception.lite.XpdlDocumentLiteNotFoundException;
import com.valdador.pwfl.xpdl.share.exception.share.XpdlDocumentShareException;
import com.valdador.pwfl.xpdl.share.service.lite.XpdlDocumentLiteService;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class XpdlDocumentShareServiceImpl extends EditableServiceImpl<XpdlDocumentShare, Long, XpdlDocumentShareDao> implements XpdlDocumentShareService {

    @Autowired
    private MessageHelperBean messageHelperBean;

    /**
     * Used only to load the document a share points at; its get throws when the id is unknown.
     */
    @Autowired
    private XpdlDocumentLiteService xpdlDocumentLiteService;

    @Autowired
    public void setDao(final XpdlDocumentShareDao dao) {
        this.dao = dao;
    }

    @Override
    public Long createXpdlDocumentShare(final XpdlDocumentShareCreateDto createDto) {
        // Looked up before the try, so a missing document surfaces as the not-found exception
        // instead of being wrapped in XpdlDocumentShareException.
        final XpdlDocumentLite xpdlDocumentLite = getXpdlDocumentLite(createDto.getMapId());

        try {
            // New shares start as IN_PROGRESS; the catch turns any build or save failure into
            // XpdlDocumentShareException without logging it or keeping the cause.
            final XpdlDocumentShare entity = toEntity(createDto, XpdlShareState.IN_PROGRESS, xpdlDocumentLite);
            return dao.save(entity);
        } catch (final Exception e) {
            throw new XpdlDocumentShareException();
        }
    }

    @Override
    public CountedResult<XpdlDocumentShareDto> getDocumentSharesForXpdlDocument(final Long id, final Integer start, final Integer limit, final String orderBy, final SortDirection direction) {
        // The DAO does the paging, ordering and filtering by document id; here only the data is
        // mapped, and the total is copied as is.
        final CountedResult<XpdlDocumentShare> entities = dao.getDocumentSharesForXpdlDocument(id, start, limit, orderBy, direction);
        final List<XpdlDocumentShareDto> dtoList = entities.getData().stream().map(XpdlDocumentShareDto::from).toList();
        final CountedResult<XpdlDocumentShareDto> result = new CountedResult<>();
        result.setData(dtoList);
        result.setTotal(entities.getTotal());
        return result;
    }

    @Override
    public List<XpdlDocumentShareDto> getAllDocumentSharesForXpdlDocument(final Long id) {
        final List<XpdlDocumentShare> entities = dao.getAllDocumentSharesForXpdlDocument(id);
        return entities.stream().map(XpdlDocumentShareDto::from).toList();
    }

    @Override
    public void acceptXpdlDocument(final XpdlDocumentShareCreateDto acceptDto) {
        final XpdlDocumentLite xpdlDocumentLite = getXpdlDocumentLite(acceptDto.getMapId());

        try {
            // Builds a new ACCEPTED share instead of changing an existing one; the saved id is
            // discarded.
            final XpdlDocumentShare entity = toEntity(acceptDto, XpdlShareState.ACCEPTED, xpdlDocumentLite);
            dao.save(entity);
        } catch (final Exception e) {
            throw new XpdlDocumentShareException();
        }
    }

    @Override
    public void rejectXpdlDocument(final XpdlDocumentShareCreateDto rejectDto) {
        final XpdlDocumentLite xpdlDocumentLite = getXpdlDocumentLite(rejectDto.getMapId());

        try {
            // Same as accept but with REJECTED; any earlier IN_PROGRESS share for the same
            // document stays as it was.
            final XpdlDocumentShare entity = toEntity(rejectDto, XpdlShareState.REJECTED, xpdlDocumentLite);
            dao.save(entity);
        } catch (final Exception e) {
            throw new XpdlDocumentShareException();
        }
    }

    @Override
    public XpdlDocumentShare get(final Long id) {
        // Turns a null from the DAO into XpdlDocumentShareNotFoundException, with a localised
        // message for the id, so callers never receive null.
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new XpdlDocumentShareNotFoundException(messageHelperBean.getMessage("Nie_znaleziono_udostepnienia_dokumentu_XPDL_o_podanym_id", id)));
    }

    /**
     * Shared by all three write paths; the state comes from the caller and the comment time is the
     * current UTC time at build time.
     */
    private XpdlDocumentShare toEntity(final XpdlDocumentShareCreateDto acceptDto, final XpdlShareState state, final XpdlDocumentLite xpdlDocumentLite) {
        return XpdlDocumentShare.builder()
                .userId(acceptDto.getUserId())
                .state(state)
                .comment(acceptDto.getComment())
                .commentDateUTc(LocalDateTime.now(ZoneOffset.UTC))
                .xpdlDocument(xpdlDocumentLite)
                .build();
    }

    @NotNull
    private XpdlDocumentLite getXpdlDocumentLite(final long id) {
        // The id arrives as a primitive long and is boxed for the lite service's get, which itself
        // throws XpdlDocumentLiteNotFoundException when nothing is stored under it.
        final XpdlDocumentLite xpdlDocumentLite = xpdlDocumentLiteService.get(id);

        if (xpdlDocumentLite == null) {
            throw new XpdlDocumentLiteNotFoundException(id);
        }

        return xpdlDocumentLite;
    }

}
