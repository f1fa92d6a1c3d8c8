/*
 * Runs a document search inside one document class for the session's logged-in user and marks each
 * hit with delete and modify flags. Both public methods go through executeSearch. search also
 * counts all matches and stores the set of found file ids in DocumentSearchCache under the user
 * name; searchPage does neither. The user's class-level delete and modify rights are folded into
 * one number for DocumentSearch. Each document's own flags then come from the class protection
 * rules and the user's groups.
 */
package com.valdador.pwfl.archive.documentclass.service;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.archive.DocumentClassRightInfo;
import com.valdador.pwfl.administration.archive.DocumentRightType;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.documentclass.mapper.DocumentClassSearchModelMapper;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class DocumentClassSearchService {

    private final DocumentClassSearchModelMapper documentClassSearchModelMapper;
    private final DocumentClassProtectionService documentClassProtectionService;
    private final DocumentClassService documentClassService;
    private final UserService userService;

    @Transactional(readOnly = true)
    public CountedResult<ExtendedDocumentData> search(Long id, DocumentClassSearchModel documentClassSearchModel,
                                                      Long start, Long limit, Long sortByColumnIndex, Long sortDirection) {
        // start and limit are boxed here and unboxed to long for executeSearch, so a null value
        // throws NullPointerException.
        SearchExecution execution = executeSearch(id, documentClassSearchModel, start, limit, sortByColumnIndex,
                sortDirection, true);
        return new CountedResult<>(execution.count(), execution.documents());
    }

    @Transactional(readOnly = true)
    public List<ExtendedDocumentData> searchPage(Long id, DocumentClassSearchModel documentClassSearchModel,
                                                 long start, long limit, Long sortByColumnIndex, Long sortDirection) {
        // No count and no cache update, so the cache keeps the file ids from the last full search.
        return executeSearch(id, documentClassSearchModel, start, limit, sortByColumnIndex, sortDirection, false)
                .documents();
    }

    private SearchExecution executeSearch(Long id, DocumentClassSearchModel documentClassSearchModel,
                                          long start, long limit, Long sortByColumnIndex, Long sortDirection,
                                          boolean withCountAndCache) {
        String sUserName = SessionUtils.getLoggedUserName();
        // The mapper turns the class id and the search model into the variable map that
        // DocumentSearch.buildFromDynaForm reads.
        Map<String, Object> searchVariableForm = this.documentClassSearchModelMapper
                .fromSearchModel(id, documentClassSearchModel);
        long lRightsDelete = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().custom(id.toString()).delete().build(), sUserName, false);
        long lRightsModify = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().custom(id.toString()).modify().build(), sUserName, false);
        // The two CheckRight results are packed as (delete + 1) + (modify + 1) * 4. For example,
        // delete 0 and modify 1 give 1 + 2 * 4 = 9.
        long lAllRights = lRightsDelete + 1L;
        lAllRights += (lRightsModify + 1L) * 4L;
        List<String[]> additionalCols = new ArrayList<>();
        // Math.toIntExact throws ArithmeticException for values outside int range. A sort column
        // of 0 is passed as 0 and any other index is shifted up by one, so 3 becomes 4.
        DocumentSearch documentSearch = DocumentSearch.buildFromDynaForm(
                searchVariableForm,
                sUserName,
                lAllRights,
                Math.toIntExact(sortDirection),
                sortByColumnIndex.intValue() == 0 ? 0 : sortByColumnIndex.intValue() + 1,
                Math.toIntExact(limit),
                Math.toIntExact(start),
                false,
                additionalCols);
        // Adds the index table's id, the file date and the file version as ordering columns, each
        // at position 0. The index table name is read from this search object.
        documentSearch.addOrder(0, String.format("%s.id", documentSearch.getIndexesTableName()));
        documentSearch.addOrder(0, "pm_files.file_date");
        documentSearch.addOrder(0, "pm_file_versions.version");
        // Counting runs before listing, and only when requested; otherwise the count stays 0.
        int count = withCountAndCache ? documentSearch.count() : 0;
        List<ExtendedDocumentData> foundDocuments = documentSearch.list();
        if (withCountAndCache) {
            // Collecting into a Set collapses repeated file ids among the found rows.
            Set<Long> foundFileIds = foundDocuments.stream().map(ExtendedDocumentData::getLFileId)
                    .collect(Collectors.toSet());
            SpringContext.getBean(DocumentSearchCache.class).put(sUserName, foundFileIds);
        }
        // The class, its protection list and the user's groups are loaded once, so every document
        // in the loop is checked against the same data.
        DocumentClass documentClass = this.documentClassService.get(id);
        List<DocumentClassRightInfo> documentClassProtections = this.documentClassProtectionService
                .getDocumentClassRights(id);
        Set<UserGroup> userGroups = this.userService.getUser(sUserName, new String[] { "groups" }).getGroups();
        for (ExtendedDocumentData documentData : foundDocuments) {
            DocumentRightType right = this.documentClassProtectionService.getDocumentRightForUser(documentClass, documentClassProtections, 
                    documentData.getLFileId(), sUserName, userGroups);
            // DELETE sets both flags. READ sets neither. Any other value, null included, sets
            // modify only.
            documentData.setDeleteRights(right == DocumentRightType.DELETE);
            documentData.setModifyRights(right != DocumentRightType.READ);
            documentData.setNewest(documentData.isNewest());
        }
        return new SearchExecution(count, foundDocuments);
    }

    /**
     * Carries the match count, which is 0 when counting was skipped, together with the listed
     * documents.
     */
    private record SearchExecution(int count, List<ExtendedDocumentData> documents) {
    }
}
