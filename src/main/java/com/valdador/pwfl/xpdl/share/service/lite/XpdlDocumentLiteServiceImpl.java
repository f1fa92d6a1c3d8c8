/*
 * Implements the lightweight XPDL document service. It turns DTOs into entities, loads entities
 * through get before changing or deleting them, and maps DAO results back to DTOs. Each write path
 * logs any exception and rethrows a plain XpdlDocumentLiteException, so callers lose the original
 * type, including the not-found exception raised by get. The class-level @Transactional runs every
 * public method in a Spring transaction, so the load in get and the later update or delete happen
 * in the same one.
 */
package com.valdador.pwfl.xpdl.share.service.lite;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.xpdl.share.dao.lite.XpdlDocumentLiteDao;
import com.valdador.pwfl.xpdl.share.dao.lite.XpdlDocumentLiteView;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteCreateDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteDto;
import com.valdador.pwfl.xpdl.share.dto.lite.XpdlDocumentLiteUpdateDto;
import com.valdador.pwfl.xpdl.share.entity.lite.XpdlDocumentLite;
import com.valdador.pwfl.xpdl.share.exception.lite.XpdlDocumentLiteException;
import com.valdador.pwfl.xpdl.share.exception.lite.XpdlDocumentLiteNotFoundException;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class XpdlDocumentLiteServiceImpl extends EditableServiceImpl<XpdlDocumentLite, Long, XpdlDocumentLiteDao> implements XpdlDocumentLiteService {

    @Autowired
    private MessageHelperBean messageHelperBean;

    /**
     * Setter injection fills the inherited dao field, which every method here goes through.
     */
    @Autowired
    public void setDao(final XpdlDocumentLiteDao dao) {
        this.dao = dao;
    }

    @Override
    public Long createXpdlDocumentLite(final XpdlDocumentLiteCreateDto createDto) {
        try {
            // No id is given to the builder; the returned Long comes straight from dao.save via
            // the overridden save below.
            final XpdlDocumentLite entity = XpdlDocumentLite.builder()
                    .userId(createDto.getUserId())
                    .createdDate(createDto.getCreatedDate())
                    .modifiedDate(createDto.getModifiedDate())
                    .processMapJson(createDto.getProcessMapJson())
                    .processName(createDto.getProcessName())
                    .build();
            return save(entity);
        } catch (final Exception e) {
            log.error("Błąd podczas tworzenia dokumentu XPDL", e);
            throw new XpdlDocumentLiteException();
        }
    }

    @Override
    public void updateXpdlDocumentLite(final Long id, final XpdlDocumentLiteUpdateDto updateDto) {
        try {
            // For an unknown id, get throws XpdlDocumentLiteNotFoundException, which the catch
            // below replaces with XpdlDocumentLiteException.
            final XpdlDocumentLite entity = get(id);
            // Only the modified date, name and map JSON change; the owner and creation date keep
            // their stored values.
            entity.setModifiedDate(updateDto.getModifiedDate());
            entity.setProcessName(updateDto.getProcessName());
            entity.setProcessMapJson(updateDto.getProcessMapJson());
            dao.update(entity);
        } catch (final Exception e) {
            log.error("Błąd podczas aktualizacji dokumentu XPDL", e);
            throw new XpdlDocumentLiteException();
        }
    }

    @Override
    public void deleteXpdlDocumentLite(final Long id) {
        try {
            // The entity is loaded first, so an unknown id fails in get before delete is reached,
            // and it is then rewrapped by the catch.
            dao.delete(get(id));
        } catch (final Exception e) {
            log.error("Błąd podczas usuwania dokumentu XPDL", e);
            throw new XpdlDocumentLiteException();
        }
    }

    @Override
    public CountedResult<XpdlDocumentLiteDto> getXpdlDocumentsLiteForUser(final Integer start, final Integer limit, final String orderBy, final SortDirection direction, final String userId) {
        // The DAO applies paging, ordering and the user filter; here each entity is mapped to a
        // DTO, and the total is copied over unchanged.
        final CountedResult<XpdlDocumentLite> entities = dao.getXpdlDocumentLiteForUser(start, limit, orderBy, direction, userId);
        final List<XpdlDocumentLiteDto> xpdlDocuments = entities.getData().stream().map(XpdlDocumentLiteDto::from).toList();
        final CountedResult<XpdlDocumentLiteDto> result = new CountedResult<>();
        result.setData(xpdlDocuments);
        result.setTotal(entities.getTotal());
        return result;
    }

    @Override
    public XpdlDocumentLiteDto getXpdlDocumentLite(final Long id) {
        return XpdlDocumentLiteDto.from(get(id));
    }

    @Override
    public List<XpdlDocumentLiteDto> getAllXpdlDocumentaLiteForUser(final String userName) {
        return dao.getAllXpdlDocumentsLiteForUser(userName).stream().map(XpdlDocumentLiteDto::from).toList();
    }

    @Override
    public CountedResult<XpdlDocumentLiteView> getAllSharedXpdlDocumentsLite(final Integer start, final Integer limit) {
        // Delegates to the DAO's in-progress query and returns its view rows as they are, with no
        // DTO mapping.
        return dao.getAllXpdlDocumentsLiteInProgress(start, limit);
    }

    @Override
    public Long save(final XpdlDocumentLite xpdlDocumentLite) {
        return dao.save(xpdlDocumentLite);
    }

    @Override
    public XpdlDocumentLite get(final Long id) {
        // A null from dao.get becomes XpdlDocumentLiteNotFoundException, with a localised message
        // built from the message key and the id, so this method never returns null.
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new XpdlDocumentLiteNotFoundException(messageHelperBean.getMessage("Nie_znaleziono_dokumentu_XPDL_o_podanym_id", id)));
    }
}
