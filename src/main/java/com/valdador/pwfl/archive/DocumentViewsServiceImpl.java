/*
 * Manages saved document-view definitions through the injected DAO and decides whether an external
 * previewer may show a document. Add and change first validate the view and then look it up by
 * process definition and view name, so a name is unique within one process. Deletes load the row
 * by id and fail when it is absent. The preview check opens its own Hibernate session and counts
 * matching rows in up to three steps, each looser than the last, and stops at the first non-zero
 * count.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.documentViews.exception.DocumentViewNotFoundException;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewDto;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
@Transactional
public class DocumentViewsServiceImpl extends EditableServiceImpl<DocumentViewsTable, Long, DocumentViewsDao>
        implements DocumentViewsService {

    /**
     * Setter injection fills the inherited dao field that every method here reads.
     */
    @Autowired
    @Override
    public void setDao(DocumentViewsDao dao) {
        this.dao = dao;
    }

    @Override
    public DocumentViewsTable getDocumentView(final String processDefId, final String documentViewName) {
        return dao.getDocumentView(processDefId, documentViewName);
    }

    @Override
    public List<DocumentViewsTable> getDocumentViewsByProcessDefId(final String processDefId) {
        return dao.getDocumentViewsByProcessDefId(processDefId);
    }

    @Override
    public List<DocumentViewsTable> getDocumentViewsByUsername(final String username) {
        return dao.getDocumentViewsByUsername(username);
    }

    /**
     * A view whose process and name are already taken is refused: Assert.isNull throws
     * IllegalArgumentException with the localized message, and nothing is saved.
     */
    @Override
    public long addDocumentView(final DocumentViewsTable documentViewsTable) {
        validateDocumentView(documentViewsTable);
        Assert.isNull(getDocumentView(documentViewsTable.getProc_def_id(), documentViewsTable.getDocument_view_name()),
                MessageHelper.getMessage("widok_o_podanej_nazwie_juz_istnieje"));
        return dao.save(documentViewsTable);
    }

    /**
     * A name already used in the same process is refused unless the row found is this same view.
     * View 5 saved under its own name finds itself and passes, while view 6 taking that name finds
     * view 5 and throws. A view with a null id is refused whenever its name exists, because the id
     * comparison then fails.
     */
    @Override
    public void changeDocumentView(DocumentViewsTable view) {
        validateDocumentView(view);
        DocumentViewsTable documentView = getDocumentView(view.getProc_def_id(), view.getDocument_view_name());
        if (documentView != null && !documentView.getId().equals(view.getId())) {
            throw new IllegalArgumentException(MessageHelper.getMessage("widok_o_podanej_nazwie_juz_istnieje"));
        }
        dao.merge(view);
    }

    /**
     * Deletes only when the stored view belongs to procDefId. A view of another process, or a null
     * procDefId, throws IllegalArgumentException and the row stays.
     */
    @Override
    public void deleteDocumentViewById(Long id, String procDefId) {
        DocumentViewsTable documentViewsTable = returnDocumentViewIfNotNull(id);
        if (!documentViewsTable.getProc_def_id().equals(procDefId)) {
            throw new IllegalArgumentException(MessageHelper.getMessage("Widok_dokumentu_nie_nalezy_do_podanego_procesu"));
        }
        deleteDocumentView(documentViewsTable);
    }

    /**
     * Deletes by id with no process check; an unknown id throws DocumentViewNotFoundException.
     */
    @Override
    public void deleteDocumentViewById(Long id) {
        DocumentViewsTable documentViewsTable = returnDocumentViewIfNotNull(id);
        deleteDocumentView(documentViewsTable);
    }

    /**
     * The example carries the logged-in user's name, the process and activity ids and the document
     * class of file, so file must not be null. ONE_DRIVE sets one preview flag and GOOGLE_DOCS the
     * other; any other source, null included, leaves both false.
     */
    @Override
    public Boolean checkAllowExternalPreviewInGlobalDocumentViewsSettings(String procDefId, String actDefId, DocumentViewDto file, DocumentViewExternalSource documentViewExternalSource) {
        String userName = SessionUtils.getLoggedUserName();
        DocumentViewsTable documentViewsTableExample = new DocumentViewsTable(null, null, procDefId, actDefId, userName, file.getDocumentClassId(),
                null, null, null, null, documentViewExternalSource == DocumentViewExternalSource.ONE_DRIVE, documentViewExternalSource == DocumentViewExternalSource.GOOGLE_DOCS);
        return checkAllowExternalPreviewInGlobalDocumentViewsSettings(documentViewsTableExample);

    }

    /**
     * The first step matches every non-null example property, task and class included. The second
     * matches a task with no class, or a class with no task (null or empty). The third matches
     * rows with neither. Every step admits only rows with no user or with the caller's user. A
     * HibernateException is logged, and the result is false unless an earlier count was already
     * positive.
     */
    private Boolean checkAllowExternalPreviewInGlobalDocumentViewsSettings(DocumentViewsTable documentViewsTableExample) {
        // najpierw patrzymy czy jest cos o danymi ustawiionymi
        Conjunction userRestrictions = Restrictions.and(
                Restrictions.or(
                        Restrictions.isNull("user_id"),
                        Restrictions.eq("user_id", documentViewsTableExample.getUser_id())
                )
        );

        // usuwamy user_id
        documentViewsTableExample.setUser_id(null);
        // The user restriction above already holds the name, so clearing user_id keeps
        // Example.create, which skips null properties, from demanding equality on it and shutting
        // out rows stored with no user.
        Example example = Example.create(documentViewsTableExample);

        int documentViews = 0;
        Session session = null;
        try {
            session = HibernateUtil.getSession();
            session.beginTransaction();

            Criteria criteria = session.createCriteria(DocumentViewsTable.class);
            criteria = criteria.add(example);
            criteria = criteria.add(userRestrictions);
            documentViews = ((Number)
                    criteria.setProjection(Projections.rowCount()).uniqueResult())
                    .intValue();

            if (documentViews == 0) {
                // to szukamy teraz po samym task def i docclass bez user_id, gdzie jedno z nich musi byc ustawione
                String taskDefId = documentViewsTableExample.getTask_def_id();
                Long docClassId = documentViewsTableExample.getDoc_class_id();
                documentViewsTableExample.setTask_def_id(null);
                documentViewsTableExample.setDoc_class_id(null);
                // The example is rebuilt without task and class, which the explicit disjunction
                // below matches instead. A row for process P with class 7, no task and no user
                // fails step one when the request names task T, but it matches here.
                example = Example.create(documentViewsTableExample);

                criteria = session.createCriteria(DocumentViewsTable.class);
                criteria = criteria.add(example);

                LogicalExpression restrictions = Restrictions.or(
                        Restrictions.and(Restrictions.eq("task_def_id", taskDefId), Restrictions.isNull("doc_class_id")),
                        Restrictions.and(Restrictions.eq("doc_class_id", docClassId), Restrictions.or(Restrictions.isNull("task_def_id"), Restrictions.eq("task_def_id", ""))));
                criteria = criteria.add(restrictions);
                criteria = criteria.add(userRestrictions);

                documentViews = ((Number)
                        criteria.setProjection(Projections.rowCount()).uniqueResult())
                        .intValue();

                if (documentViews == 0) {
                    // jak pusto to szukamy po samym def procesu bez bez user_id i doc class i akt
                    criteria = session.createCriteria(DocumentViewsTable.class);
                    // Reuses the step-two example, which no longer holds user, task or class, so
                    // only its remaining non-null properties filter.
                    criteria = criteria.add(example);
                    Disjunction restrictions2 = Restrictions.or(
                            Restrictions.and(
                                    Restrictions.isNull("doc_class_id"),
                                    Restrictions.or(Restrictions.isNull("task_def_id"), Restrictions.eq("task_def_id", ""))
                            )
                    );
                    criteria = criteria.add(restrictions2);
                    criteria = criteria.add(userRestrictions);

                    documentViews = ((Number)
                            criteria.setProjection(Projections.rowCount()).uniqueResult())
                            .intValue();
                }
            }
            session.getTransaction().commit();
        } catch (HibernateException he) {
            log.error("Problem z polaczeniem z baza danych", he);
        } finally {
            if (session != null && session.isOpen()) {
                session.close();
            }
        }

        return documentViews > 0;
    }

    /**
     * Turns a missing row into DocumentViewNotFoundException, so neither delete overload passes
     * null on.
     */
    private DocumentViewsTable returnDocumentViewIfNotNull(Long id) {
        DocumentViewsTable documentViewsTable = dao.get(id);
        if (Objects.isNull(documentViewsTable)) {
            throw new DocumentViewNotFoundException(MessageHelper.getMessage("Widok_o_podanym_id_nie_istnieje"));
        }
        return documentViewsTable;
    }

    private void deleteDocumentView(DocumentViewsTable documentViewsTable) {
        dao.delete(documentViewsTable);
    }

    private void validateDocumentView(DocumentViewsTable view) {
        // Each check reads a field through toString or valueOf, so a null showOn or is_descending
        // fails with NullPointerException rather than the message. String.valueOf never yields
        // empty text, so a null amount is refused by its own null check first.
        Assert.hasText(view.getShowOn().toString(), MessageHelper.getMessage("document.view.empty.param"));
        Assert.notNull(view.getAmount(), MessageHelper.getMessage("document.view.empty.param"));
        Assert.hasText(String.valueOf(view.getAmount()), MessageHelper.getMessage("document.view.empty.param"));
        Assert.hasText(view.getIs_descending().toString(), MessageHelper.getMessage("document.view.empty.param"));
        Assert.hasText(view.getDocument_view_name(), MessageHelper.getMessage("document.view.empty.param"));
        // Fails only when both preview flags are true, so a view names at most one external
        // previewer.
        Assert.isTrue(!view.getDisplayByOffice365() || !view.getDisplayByGoogleDocs(), MessageHelper.getMessage("document_preview_validation_error"));
    }
}
