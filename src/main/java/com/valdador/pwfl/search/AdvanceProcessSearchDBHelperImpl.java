/*
 * Each search registers a cancellation handler under its searchId before the Hibernate transaction
 * opens, and the handler's callback reaches the session through an AtomicReference that is filled
 * once the transaction starts. cancelSearchById looks the handler up in the shared map. The
 * finally block removes the entry only while it still holds this search's handler. streamSearch
 * runs the same feature search with no handler and no count, and getSearchVariablesForView checks
 * that the view exists before reading its variables.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.dao.userSearchViewTable.UserSearchViewTableDao;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.workflow.view.AdvanceProcessSearcherContractorsFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Database search over processes, run by AdvanceProcessSearcherContractorsFeature. A running search
 * is kept by its searchId until it ends, so cancelSearchById can stop its current query.
 */
@Slf4j
@Service
public class AdvanceProcessSearchDBHelperImpl implements AdvanceProcessSearchDBHelper {

    /**
     * Keyed by searchId. Searches started with a null id are never entered, so cancelSearchById
     * cannot reach them.
     */
    private final Map<String, SearchCancellationHandler> runningSearches = new ConcurrentHashMap<>();

    @Autowired
    private UserSearchViewTableDao userSearchViewTableDao;

    @Autowired
    private MessageHelperBean messageHelper;

    @Override
    public void cancelSearchById(String searchId) {
        if (searchId == null) {
            return;
        }
        SearchCancellationHandler cancellationHandler = runningSearches.get(searchId);
        if (cancellationHandler == null) {
            log.info("No running search for searchId [{}]", searchId);
            return;
        }
        cancellationHandler.cancelQuery();
    }

    /**
     * Parameters in the order AdvanceProcessSearchService passes them: limit before start, the
     * sort order code (0 none, 1 descending, 2 ascending) and the sorted column name.
     */
    @Override
    public CountedResult<AdvanceSearchResult> search(String searchId, AdvanceVariableForm[] searchVariables, String userName,
            int limit, int start, int sortOrderType, String sortColumnName, boolean checkRights, Long viewId,
            boolean isExport, boolean exportArrayResultsInOneRow) {
        // The reference stays null until the transaction hands over its session. Until then the
        // callback finds no session and cancels nothing.
        AtomicReference<Session> runningSession = new AtomicReference<>();
        SearchCancellationHandler cancellationHandler = new SearchCancellationHandler(searchId, () -> {
            Session session = runningSession.get();
            if (session != null) {
                session.cancelQuery();
            }
        });
        // A second search with the same id replaces the first one's entry here.
        if (searchId != null) {
            runningSearches.put(searchId, cancellationHandler);
        }
        try {
            return TransactionWrapper.get().doInHibernateTransaction(session -> {
                // This is set first inside the transaction, so the callback can cancel the data
                // query as well as the count query.
                runningSession.set(session);

                // The feature search puts its count query into this vector. If the vector stays
                // empty, the total is 0 and no count query runs.
                Vector<String> countQuery = new Vector<>();
                List<AdvanceSearchResult> data = AdvanceProcessSearcherContractorsFeature.search(searchVariables,
                        cancellationHandler, userName, limit, start, sortOrderType, sortColumnName, countQuery, checkRights,
                        isExport, false, false, true, viewId, exportArrayResultsInOneRow);
                // The count runs on the same session and is given the same handler as the data
                // query.
                long total = countQuery.isEmpty() ? 0
                        : CoreTools.getSizeAdvanceProcessSearch(session, cancellationHandler, countQuery.get(0));
                // This check comes after both the data query and the count query, and before the
                // result is built.
                cancellationHandler.throwIfCancelled();

                // A null list from the feature search becomes an empty page, and the total
                // computed above is kept.
                return new CountedResult<>(total, data == null ? new ArrayList<>() : data);
            });
        } finally {
            if (searchId != null) {
                // Two-argument remove deletes the entry only if it still maps to this handler. If
                // a later search with the same id replaced it, that search's entry survives.
                runningSearches.remove(searchId, cancellationHandler);
            }
        }
    }

    /**
     * The query runs when the stream is consumed; a failed search gives an empty stream.
     */
    @Override
    public Stream<AdvanceSearchResult> streamSearch(AdvanceVariableForm[] searchVariables, String userName, int limit, int start,
            int sortOrderType, String sortColumnName, boolean checkRights, Long viewId, boolean isExport,
            boolean exportArrayResultsInOneRow) {
        // A null handler and a throwaway vector are passed, so no count is made and the search
        // cannot be cancelled by id.
        Supplier<List<AdvanceSearchResult>> results = () -> AdvanceProcessSearcherContractorsFeature.search(searchVariables,
                null, userName, limit, start, sortOrderType, sortColumnName, new Vector<>(), checkRights, isExport, false,
                false, true, viewId, exportArrayResultsInOneRow);
        // The supplier is only called when a terminal operation consumes the stream, and a null
        // list becomes an empty stream.
        return Stream.of(results).flatMap(supplier -> {
            List<AdvanceSearchResult> list = supplier.get();
            return list == null ? Stream.empty() : list.stream();
        });
    }

    @Override
    public List<AdvanceSearchVariableTable> getSearchVariablesForView(Long viewId) throws ViewDoesNotExistException {
        // A null id and an id with no stored view both raise the same exception, with the message
        // keyed "Widok_nie_istnieje" and the id as its argument.
        if (viewId == null || userSearchViewTableDao.get(viewId) == null) {
            throw new ViewDoesNotExistException(messageHelper.getMessage("Widok_nie_istnieje", new Object[]{viewId}));
        }
        // The view id is passed as its decimal string, so 42 becomes "42".
        return CoreTools.getAllAdvanceSearchVariableInView(String.valueOf(viewId));
    }
}
