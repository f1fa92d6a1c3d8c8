/*
 * Runs the advanced process search for a user and returns either a counted page or a stream,
 * choosing between an Elasticsearch path and a database helper. Public entry points turn the
 * requested sort column into a header property. The view variants first load the view and check
 * the caller's right to see it before delegating. executeSearch and the private streamSearch share
 * one decision: whether process rights must be enforced, which process definitions the user may
 * access, and then Elasticsearch when both Elastic switches are on and the page fits the result
 * window (or for one-row exports), otherwise the database helper. Failures inside a search are
 * logged and become empty results instead of exceptions.
 */
package com.valdador.pwfl.search;

import co.elastic.clients.elasticsearch._types.FieldValue;

import com.google.common.collect.Iterables;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.OmitWhenEmptyException;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchResults;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchService;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParameters;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParametersProvider;
import com.valdador.pwfl.search.elastic.ElasticResultToAdvanceSearchResultConverter;
import com.valdador.pwfl.search.results.HeaderToColumnMapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.util.list.LoadingPageIterator;
import com.valdador.pwfl.util.list.PageSupplier;
import com.valdador.pwfl.view.ViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NoPermissionException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds only injected collaborators; all per-search state lives in method locals or, for streamed
 * exports, in the page supplier created for each call.
 */
@Service
@Slf4j
public class AdvanceProcessSearchService {

    /**
     * Turns the form model into the AdvanceVariableForm array that both the Elasticsearch and the
     * database paths consume.
     */
    @Autowired
    private AdvanceVariableFormBuilder advanceVariableFormBuilder;

    @Autowired
    private ElasticAdvanceProcessSearchService elasticAdvanceProcessSearchService;

    @Autowired
    private ElasticResultToAdvanceSearchResultConverter elasticResultToAdvanceSearchResultConverter;

    @Autowired
    private ElasticValueSearchModelConverter elasticValueSearchModelConverter;

    /**
     * Database path, used whenever the Elasticsearch branch is not chosen; its counted search is
     * the only consumer of searchId.
     */
    @Autowired
    private AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;

    /**
     * Converts a caller's sort column name into the header property the back ends sort on; each
     * public entry point calls it only when sortBy is non-null.
     */
    @Autowired
    private HeaderToColumnMapper headerToColumnMapper;

    /**
     * Supplies a parameter builder per search; the same builder is refilled with each page's
     * Elasticsearch results before build() is called.
     */
    @Autowired
    private ElasticResultConverterParametersProvider elasticResultConverterParametersProvider;

    @Autowired
    private ViewService viewService;

    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * One of two switches: Elasticsearch is used only if this reports enabled and the
     * ELASTIC_ENABLED system parameter is also true.
     */
    @Autowired
    private ElasticConfig elasticConfig;

    /**
     * Search with no search id and no view, exporting array values one per row; delegates to the
     * full overload.
     */
    public CountedResult<AdvanceSearchResult> search(
            SearchFormModelDto searchFormModelDto,
            String userName,
            Integer start,
            Integer limit,
            String sortBy,
            SortDirection sortDirection,
            boolean isExport) {
        return search(null, searchFormModelDto, userName, start, limit, sortBy, sortDirection, isExport, false);
    }

    /**
     * Same as the overload above but keeps the caller's searchId, which only the database path
     * receives.
     */
    public CountedResult<AdvanceSearchResult> search(
            String searchId,
            SearchFormModelDto searchFormModelDto,
            String userName,
            Integer start,
            Integer limit,
            String sortBy,
            SortDirection sortDirection,
            boolean isExport) {
        return search(searchId, searchFormModelDto, userName, start, limit, sortBy, sortDirection, isExport, false);
    }

    /**
     * Full non-view search: runs executeSearch with no view, acceptManyTasks false and checkRights
     * true, so process rights are enforced unless one of the bypass conditions in executeSearch
     * holds.
     */
    public CountedResult<AdvanceSearchResult> search(
            String searchId,
            SearchFormModelDto searchFormModelDto,
            String userName,
            Integer start,
            Integer limit,
            String sortBy,
            SortDirection sortDirection,
            boolean isExport,
            boolean exportArrayResultsInOneRow) {
        String sortByProperty = sortBy != null ? headerToColumnMapper.fromColumnToHeader(sortBy) : null;

        return executeSearch(
                searchId,
                searchFormModelDto,
                userName,
                start,
                limit,
                sortByProperty,
                sortDirection,
                null,
                false,
                true,
                isExport,
                exportArrayResultsInOneRow
        );
    }

    /**
     * Streaming counterpart of search with the same sort mapping and flags; it yields a Stream
     * with no total and takes no searchId.
     */
    public Stream<AdvanceSearchResult> streamSearch(
            SearchFormModelDto searchFormModelDto,
            String userName,
            Integer start,
            Integer limit,
            String sortBy,
            SortDirection sortDirection,
            boolean isExport,
            boolean exportArrayResultsInOneRow
    ) {
        String sortByProperty = sortBy != null ? headerToColumnMapper.fromColumnToHeader(sortBy) : null;

        return streamSearch(
                searchFormModelDto,
                userName,
                start,
                limit,
                sortByProperty,
                sortDirection,
                null,
                false,
                true,
                isExport,
                exportArrayResultsInOneRow
        );
    }

    /**
     * View search with no search id and array values exported one per row.
     */
    public CountedResult<AdvanceSearchResult> searchView(
            SearchFormModelDto searchFormModel,
            Long viewId,
            String userName,
            Integer start,
            Integer limit,
            String sortBy,
            SortDirection sortDirection,
            boolean isExport) throws NoPermissionToProcessException, ViewDoesNotExistException, NoPermissionException {
        return searchView(null, searchFormModel, viewId, userName, start, limit, sortBy, sortDirection, isExport, false);
    }

    /**
     * View search keeping the caller's searchId; array values are exported one per row.
     */
    public CountedResult<AdvanceSearchResult> searchView(
            String searchId,
            SearchFormModelDto searchFormModel,
            Long viewId,
            String userName,
            Integer start,
            Integer limit,
            String sortBy,
            SortDirection sortDirection,
            boolean isExport) throws NoPermissionToProcessException, ViewDoesNotExistException, NoPermissionException {
        return searchView(searchId, searchFormModel, viewId, userName, start, limit, sortBy, sortDirection, isExport, false);
    }

    /**
     * Searches within a saved view: the view must exist and pass checkPermissionToView before
     * executeSearch runs with the view id and the view's acceptManyTasks flag.
     */
    public CountedResult<AdvanceSearchResult> searchView(
            String searchId,
            SearchFormModelDto searchFormModel,
            Long viewId,
            String userName,
            Integer start,
            Integer limit,
            String sortBy,
            SortDirection sortDirection,
            boolean isExport,
            boolean exportArrayResultsInOneRow) throws NoPermissionToProcessException, ViewDoesNotExistException, NoPermissionException {
        // A null viewId fails fast with NullPointerException before any lookup or permission
        // check.
        Objects.requireNonNull(viewId);

        String sortByProperty = sortBy != null ? headerToColumnMapper.fromColumnToHeader(sortBy) : null;

        ViewDto view = viewService.getView(viewId);

        // A missing view is reported as ViewDoesNotExistException, with the id as the message
        // argument.
        if (view == null) {
            throw new ViewDoesNotExistException(messageHelper.getMessage("Widok_nie_istnieje", new Object[]{viewId}));
        }

        // Process rights are enforced only when the caller owns the view: owner u1 with caller u1
        // gives true; caller u2 gives false, which skips checkPermissionForProcess and, in
        // executeSearch, the rights filter unless the form has no process definition. A null owner
        // throws NullPointerException here.
        boolean checkProcessRights = view.getOwnerUsername().equals(userName);

        // Runs before any search work, so a rejected caller never reaches the back ends; the
        // permission exceptions propagate to the caller.
        checkPermissionToView(
                viewId,
                userName,
                searchFormModel.getProcessVariablesSearchModel().getProcessDefinitionId(),
                checkProcessRights);

        CountedResult<AdvanceSearchResult> advanceSearchResultCountedResult = executeSearch(
                searchId,
                searchFormModel,
                userName,
                start,
                limit,
                sortByProperty,
                sortDirection,
                viewId,
                view.isAcceptManyTasks(),
                checkProcessRights,
                isExport,
                exportArrayResultsInOneRow
        );

        return advanceSearchResultCountedResult;
    }

    /**
     * Streaming counterpart of searchView with the same existence, ownership and permission
     * checks, but no searchId and no total.
     */
    public Stream<AdvanceSearchResult> streamSearchView(
            SearchFormModelDto searchFormModel,
            Long viewId,
            String userName,
            Integer start,
            Integer limit,
            String sortBy,
            SortDirection sortDirection,
            boolean isExport,
            boolean exportArrayResultsInOneRow
    ) throws NoPermissionToProcessException, ViewDoesNotExistException, NoPermissionException {
        Objects.requireNonNull(viewId);

        String sortByProperty = sortBy != null ? headerToColumnMapper.fromColumnToHeader(sortBy) : null;

        ViewDto view = viewService.getView(viewId);

        if (view == null) {
            throw new ViewDoesNotExistException(messageHelper.getMessage("Widok_nie_istnieje", new Object[]{viewId}));
        }

        boolean checkProcessRights = view.getOwnerUsername().equals(userName);

        checkPermissionToView(
                viewId,
                userName,
                searchFormModel.getProcessVariablesSearchModel().getProcessDefinitionId(),
                checkProcessRights);

        Stream<AdvanceSearchResult> advanceSearchResultCountedResult = streamSearch(
                searchFormModel,
                userName,
                start,
                limit,
                sortByProperty,
                sortDirection,
                viewId,
                view.isAcceptManyTasks(),
                checkProcessRights,
                isExport,
                exportArrayResultsInOneRow
        );

        return advanceSearchResultCountedResult;
    }

    /**
     * Two independent gates: the owner's access to the form's process definition, then, when the
     * System right check returns non-zero, membership of the view among the public views or the
     * user's own views.
     */
    private void checkPermissionToView(Long viewId, String userName, String processDefinitionId, boolean checkProcessRights)
            throws NoPermissionException, NoPermissionToProcessException {
        if (checkProcessRights) {
            checkPermissionForProcess(userName, processDefinitionId);
        }
        int hasFullRights;
        try {
            // checkRight yields an int for the System right; any non-zero value triggers the view
            // membership check below, and zero skips it entirely.
            hasFullRights = Authorization.checkRight("System", userName, false, false);
        } catch (SQLException sqlException) {
            // Wrapped in ServiceException, which must be unchecked because the throws clause does
            // not declare it.
            throw new ServiceException(sqlException);
        }

        if (hasFullRights != 0) {
            // A public view is open to everyone, so a match here ends the check before the user's
            // own views are fetched.
            List<ViewDto> publicViews = viewService.getViews(ViewFetchType.PUBLIC);
            boolean hasPermissionToPublicView = publicViews.stream()
                    .anyMatch(view -> view.getId().equals(viewId));

            if (hasPermissionToPublicView) return;

            List<ViewDto> userViews = viewService.getViewsForUser(userName);
            boolean hasPermissionToView = userViews.stream()
                    .anyMatch(view -> view.getId().equals(viewId));

            // Neither public nor assigned to the user: the attempt is logged with user and view
            // id, then rejected.
            if (!hasPermissionToView) {
                log.warn("Próba dostępu do chronionego widoku: użytkownik: " + userName + ", idWidoku: " + viewId);
                throw new NoPermissionException(messageHelper.getMessage("Brak_uprawnien"));
            }
        }
    }

    /**
     * Used only for the view owner; throws with user name and process definition id as message
     * arguments when Authorization denies access.
     */
    private void checkPermissionForProcess(String userName, String processDefinitionId) throws NoPermissionToProcessException {
        if (!Authorization.hasAccessToProcess(userName, processDefinitionId)) {
            throw new NoPermissionToProcessException(
                    messageHelper.getMessage("brak_uprawnien_do_procesu_w_widoku", new Object[]{userName, processDefinitionId}));
        }
    }

    /**
     * Shared core of the counted searches: validates paging, decides rights enforcement, picks the
     * back end and times the run. Apart from the pagination check, every failure ends up as an
     * empty CountedResult.
     */
    private CountedResult<AdvanceSearchResult> executeSearch(
            String searchId,
            SearchFormModelDto searchFormModelDto,
            String userName,
            Integer start,
            Integer limit,
            String sortByProperty,
            SortDirection sortDirection,
            Long viewId,
            boolean acceptManyTasks,
            boolean checkRights,
            boolean isExport,
            boolean exportArrayResultsInOneRow)
    {
        Date searchStart = new Date();
        log.info("Executing advance process search");
        log.debug("Search form : " + searchFormModelDto.toString());

        // Sits outside the try, so an IllegalArgumentException for negative paging reaches the
        // caller instead of being logged and swallowed.
        assertProperPagination(start, limit);

        boolean isElasticFeatureEnabled = elasticConfig.isEnabled() &&
                SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);

        // Default result, returned as is when an exception other than cancellation is caught
        // below.
        CountedResult<AdvanceSearchResult> searchResults = new CountedResult(0L, Collections.emptyList());
        try {
            AdvanceVariableForm[] advanceSearchVariables = advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModelDto);
            // Decides whether the page fits Elasticsearch: start 40 and limit 20 give 60, compared
            // against the window read on the next line. A null start or limit passes
            // assertProperPagination but fails unboxing here, and the generic catch turns that
            // into an empty result.
            long currentSearchResultCount = limit + start;
            long EFFECTIVE_ELASTIC_LIMIT = SystemProperties.getLong(DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW);

            boolean emptyProcessDef = checkEmptyProcessDef(searchFormModelDto);
            boolean openAndMyActivitiesCheckboxes = checkOpenAndMyActivitiesCheckboxes(searchFormModelDto);
            boolean openAndUsernameTagActivities = checkOpenAndUsernameTagActivities(searchFormModelDto);

            log.debug("checkRights: " + checkRights
                    + " emptyProcessDef: " + emptyProcessDef
                    + " openAndMyActivitiesCheckboxes: " + openAndMyActivitiesCheckboxes
                    + " openAndUsernameTagActivities: " + openAndUsernameTagActivities);

            // Rights are skipped when the caller turned them off and a process definition is
            // given, when only-my and only-open activities are both ticked, when all states are
            // the open pattern with the username placeholder as performer, or for a dynamic view.
            // With checkRights true, an empty process definition and neither activity shortcut,
            // rights are enforced.
            boolean doNotCheckRights = (!checkRights && !emptyProcessDef) || openAndMyActivitiesCheckboxes || openAndUsernameTagActivities
                    || searchFormModelDto.isDynamicView();

            // Null rather than empty when rights are skipped, so the empty check below only fires
            // for a user with no accessible processes.
            List<String> authorizedProcessDefIds = doNotCheckRights ? null
                    : Authorization.getAccessibleProcessesForUser(userName);

            // With Elasticsearch on and rights enforced, a user with no accessible processes gets
            // zero results without any query; with Elasticsearch off the same case falls through
            // to the database path.
            if (isElasticFeatureEnabled && !doNotCheckRights && CollectionUtils.isEmpty(authorizedProcessDefIds)) {
                searchResults = new CountedResult(0L, Collections.emptyList());
            } else if ((isElasticFeatureEnabled && currentSearchResultCount <= EFFECTIVE_ELASTIC_LIMIT && !isExport) ||
                    (isElasticFeatureEnabled && isExport && exportArrayResultsInOneRow)) {
                // Reached for a page ending within the window that is not an export, or for an
                // export keeping array values in one row. For example, start 40, limit 20 and a
                // window of 10000 qualify, while every other export goes to the database.
                searchResults = getResultsFromElasticSearch(searchFormModelDto, userName,
                        start, limit, sortByProperty, sortDirection,
                        viewId, acceptManyTasks, advanceSearchVariables, isExport, !doNotCheckRights, authorizedProcessDefIds);
            } else {
                // Database sort code: 0 for no sort, 2 for ascending, 1 otherwise, including a
                // sort property given with a null direction.
                int sortOrderType = 0;
                if (sortByProperty != null) {
                    sortOrderType = sortDirection == SortDirection.ASC ? 2 : 1;
                }


                // The database path gets its own rights flag: true only when no process definition
                // is given and neither activity shortcut applies, whatever the incoming
                // checkRights or dynamic-view flag.
                checkRights = emptyProcessDef && !openAndMyActivitiesCheckboxes && !openAndUsernameTagActivities;

                searchResults = advanceProcessSearchDBHelper.search(searchId, advanceSearchVariables, userName, limit, start,
                        sortOrderType, sortByProperty, checkRights, viewId, isExport, exportArrayResultsInOneRow);
            }
            log.info("Total search result count:" + searchResults.getTotal());
            Date searchStop = new Date();
            log.debug("Process search for user " + userName + " took " + (searchStop.getTime() - searchStart.getTime()) + " ms");
        } catch (SearchCancelledException e) {
            log.info(e.getMessage());
            return new CountedResult(0L, new ArrayList<>());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return searchResults;
    }

    /**
     * Same routing and rights rules as executeSearch, but it returns a Stream, has no searchId or
     * total, and has no separate handling for cancellation.
     */
    private Stream<AdvanceSearchResult> streamSearch(
            SearchFormModelDto searchFormModelDto,
            String userName,
            Integer start,
            Integer limit,
            String sortByProperty,
            SortDirection sortDirection,
            Long viewId,
            boolean acceptManyTasks,
            boolean checkRights,
            boolean isExport,
            boolean exportArrayResultsInOneRow) {

        Date searchStart = new Date();
        log.info("Executing advance process search stream preparation");
        log.debug("Search form : " + searchFormModelDto.toString());

        assertProperPagination(start, limit);

        boolean isElasticFeatureEnabled = elasticConfig.isEnabled() &&
                SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);

        Stream<AdvanceSearchResult> searchResults = Stream.empty();
        try {
            AdvanceVariableForm[] advanceSearchVariables = advanceVariableFormBuilder.buildAdvanceFormVariables(searchFormModelDto);
            long currentSearchResultCount = limit + start;
            long EFFECTIVE_ELASTIC_LIMIT = SystemProperties.getLong(DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW);

            boolean emptyProcessDef = checkEmptyProcessDef(searchFormModelDto);
            boolean openAndMyActivitiesCheckboxes = checkOpenAndMyActivitiesCheckboxes(searchFormModelDto);
            boolean openAndUsernameTagActivities = checkOpenAndUsernameTagActivities(searchFormModelDto);

            log.debug("checkRights: " + checkRights
                    + " emptyProcessDef: " + emptyProcessDef
                    + " openAndMyActivitiesCheckboxes: " + openAndMyActivitiesCheckboxes
                    + " openAndUsernameTagActivities: " + openAndUsernameTagActivities);

            boolean doNotCheckRights = (!checkRights && !emptyProcessDef) || openAndMyActivitiesCheckboxes || openAndUsernameTagActivities
                    || searchFormModelDto.isDynamicView();

            List<String> authorizedProcessDefIds = doNotCheckRights ? null
                    : Authorization.getAccessibleProcessesForUser(userName);

            if (isElasticFeatureEnabled && !doNotCheckRights && CollectionUtils.isEmpty(authorizedProcessDefIds)) {
                searchResults = Stream.empty();
            } else if ((isElasticFeatureEnabled && currentSearchResultCount <= EFFECTIVE_ELASTIC_LIMIT && !isExport) ||
                    (isElasticFeatureEnabled && isExport && exportArrayResultsInOneRow)) {
                // Streamed Elasticsearch results; the rights flag and accessible process ids are
                // passed exactly as in the counted search.
                searchResults = streamResultsFromElasticSearch(searchFormModelDto, userName,
                        start, limit, sortByProperty, sortDirection,
                        viewId, acceptManyTasks, advanceSearchVariables, isExport, !doNotCheckRights, authorizedProcessDefIds);
            } else {
                int sortOrderType = 0;
                if (sortByProperty != null) {
                    sortOrderType = sortDirection == SortDirection.ASC ? 2 : 1;
                }

                checkRights = emptyProcessDef && !openAndMyActivitiesCheckboxes && !openAndUsernameTagActivities;

                // Same database arguments as the counted path except the searchId.
                searchResults = advanceProcessSearchDBHelper.streamSearch(advanceSearchVariables, userName, limit, start,
                        sortOrderType, sortByProperty, checkRights, viewId, isExport, exportArrayResultsInOneRow);
            }
            Date searchStop = new Date();
            log.debug("Process search stream preparation for user " + userName + " took " + (searchStop.getTime() - searchStart.getTime()) + " ms");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return searchResults;

    }

    /**
     * Zero and null are accepted; only a negative start or limit is rejected.
     */
    private void assertProperPagination(Integer start, Integer limit) {
        if ((start != null && start < 0) || (limit != null && limit < 0)) {
            throw new IllegalArgumentException("Pagination parameters must be positive");
        }
    }

    /**
     * True only when both the details model's process definition values are null or empty and the
     * variables model's process definition id is null or empty. The nested models must be
     * non-null, or the getters throw.
     */
    public static boolean checkEmptyProcessDef(SearchFormModelDto searchFormModelDto) {
        return ArrayUtils.isEmpty(searchFormModelDto.getProcessDetailsSearchModel().getProcessDefinitionId().getValues()) &&
                StringUtils.isEmpty(searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId());
    }

    /**
     * True only when both activity checkboxes are set.
     */
    public static boolean checkOpenAndMyActivitiesCheckboxes(SearchFormModelDto searchFormModelDto) {
        return searchFormModelDto.getActivityDetailsSearchModel().isOnlyMyActivities() &&
                searchFormModelDto.getActivityDetailsSearchModel().isOnlyActivitiesToOpen();
    }

    /**
     * True when there is at least one state and one performer, every state equals the literal
     * open% ignoring case, and every performer equals the literal <USERNAME> ignoring case. States
     * {"OPEN%"} with performers {"<username>"} give true; adding a state "closed" gives false.
     */
    public static boolean checkOpenAndUsernameTagActivities(SearchFormModelDto searchFormModelDto) {
        return ArrayUtils.isNotEmpty(searchFormModelDto.getActivityDetailsSearchModel().getState().getValues()) &&
                Arrays.stream(searchFormModelDto.getActivityDetailsSearchModel().getState().getValues()).allMatch(value ->
                        value.equalsIgnoreCase("open%")) &&
                ArrayUtils.isNotEmpty(searchFormModelDto.getActivityDetailsSearchModel().getPerformer().getValues()) &&
                Arrays.stream(searchFormModelDto.getActivityDetailsSearchModel().getPerformer().getValues()).allMatch(value ->
                        value.equalsIgnoreCase("<USERNAME>"));
    }

    /**
     * Builds the Elasticsearch query model and converter parameters once, then fetches either the
     * single requested page or, for exports, every hit in packs.
     */
    private CountedResult<AdvanceSearchResult> getResultsFromElasticSearch(
            SearchFormModelDto searchFormModelDto,
            String userName,
            Integer start,
            Integer limit,
            String sortByProperty,
            SortDirection sortDirection,
            Long viewId,
            boolean acceptManyTasks,
            AdvanceVariableForm[] advanceSearchVariables,
            boolean isExport,
            boolean checkRightsToProcesses,
            List<String> authorizedProcessDefIds) {
        // Null entries are dropped and the rest sorted by AdvanceVariableListComp before reaching
        // the converter parameters.
        List<AdvanceVariableForm> variableList = Arrays.stream(advanceSearchVariables).filter(Objects::nonNull).sorted(new AdvanceVariableListComp()).collect(Collectors.toList());

        try {
            // The rights flag and accessible process ids go into the query model here; an
            // OmitWhenEmptyException raised while building it ends the search with an empty
            // result.
            ElasticSearchModel elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(
                searchFormModelDto, sortByProperty, sortDirection != null ? sortDirection.name() : null, checkRightsToProcesses, authorizedProcessDefIds);

            ElasticResultConverterParameters.ElasticResultConverterParametersBuilder
                    elasticResultConverterParametersBuilder = elasticResultConverterParametersProvider.getParameters(searchFormModelDto,
                    sortByProperty, sortDirection != null ? sortDirection.toString() : null,
                    variableList, isExport,
                    viewId, acceptManyTasks, "", null, userName);

            List<AdvanceSearchResult> results = new ArrayList<>();
            ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults;

            if (isExport) {
                // Pack size comes from the parameter's default value, not from a configured system
                // setting.
                int packSize = ((Long)DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT.getDefaultValue()).intValue();
                List<FieldValue> searchAfterSorters = new ArrayList<>();
                int i = 0;
                int offset = 0;
                List<AdvanceSearchResult> partialResults;

                // Pages through all hits with search-after cursors instead of offsets; the loop
                // stops at the first pack that converts to an empty list.
                do {
                    log.info(String.format("Iteration %d (offset: %d, limit: %d)", i, offset, packSize));
                    elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, searchAfterSorters, packSize);
                    // The cursor for the next request is the sort values of the last hit in this
                    // pack.
                    searchAfterSorters = resolveSearchAfterSorters(elasticAdvanceProcessSearchResults);

                    elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
                    partialResults = elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());

                    results.addAll(partialResults);
                    i++;
                    // The offset only feeds the log line; requests are positioned by the cursor
                    // alone.
                    offset = i * packSize;
                } while (CollectionUtils.isNotEmpty(partialResults));
            } else {
                elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, start, limit);
                elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
                results = elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());
            }

            // In the export case the count comes from the last response received, the empty pack
            // that ended the loop.
            return new CountedResult<>(elasticAdvanceProcessSearchResults.getCount(), results);
        } catch (OmitWhenEmptyException e) {
            log.info("Filter has empty value and marker <OMIT_WHEN_EMPTY> was applied");
            return new CountedResult(0L, new ArrayList());
        } catch (Exception e) {
            // Any other failure is logged and reported as an empty result, so callers see no
            // difference from zero matches.
            log.error(e.getMessage(), e);
            return new CountedResult(0L, new ArrayList());
        }
    }

    /**
     * Streaming variant: an export returns a page-loading stream, while a normal search returns
     * the converted page as a stream of an in-memory list.
     */
    private Stream<AdvanceSearchResult> streamResultsFromElasticSearch(
            SearchFormModelDto searchFormModelDto,
            String userName,
            Integer start,
            Integer limit,
            String sortByProperty,
            SortDirection sortDirection,
            Long viewId,
            boolean acceptManyTasks,
            AdvanceVariableForm[] advanceSearchVariables,
            boolean isExport,
            boolean checkRightsToProcesses,
            List<String> authorizedProcessDefIds) {
        List<AdvanceVariableForm> variableList = Arrays.stream(advanceSearchVariables)
                .filter(Objects::nonNull)
                .sorted(new AdvanceVariableListComp())
                .collect(Collectors.toList());

        try {
            ElasticSearchModel elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(
                    searchFormModelDto, sortByProperty, sortDirection != null ? sortDirection.name() : null, checkRightsToProcesses, authorizedProcessDefIds);

            ElasticResultConverterParameters.ElasticResultConverterParametersBuilder
                    elasticResultConverterParametersBuilder = elasticResultConverterParametersProvider.getParameters(searchFormModelDto,
                                    sortByProperty, sortDirection != null ? sortDirection.toString() : null, variableList,
                                    isExport, viewId, acceptManyTasks, "", null, userName);

            if (isExport) {
                int packSize = ((Long) DefinedSystemParameter.PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT.getDefaultValue()).intValue();
                // The anonymous supplier keeps the search-after cursor between calls, so pages
                // must be requested in order; the offset argument is only logged.
                LoadingPageIterator<AdvanceSearchResult> loadingPageIterator = new LoadingPageIterator<>(new PageSupplier<AdvanceSearchResult>() {
                    List<FieldValue> searchAfterSorters = new ArrayList<>();
                    @Override
                    public List<AdvanceSearchResult> requestPage(int offset, int limit) {
                        log.info("Iteration (offset: {}, limit: {})", offset, limit);
                        ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, searchAfterSorters, limit);
                        searchAfterSorters = resolveSearchAfterSorters(elasticAdvanceProcessSearchResults);
                        elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
                        return elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());
                    }
                }, packSize);
                // Each pack is fetched and converted through the supplier above, packSize at a
                // time.
                return loadingPageIterator.asStream();
            } else {
                // Non-export path: one request with start and limit, converted fully before
                // streaming.
                ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(elasticSearchModel, start, limit);
                elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);
                List<AdvanceSearchResult> results = elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());
                return results.stream();
            }
        } catch (Exception e) {
            // Failures while building the query or fetching the first page become an empty stream.
            log.error(e.getMessage(), e);
            return Stream.empty();
        }
    }

    /**
     * Returns the last hit's sort values from the activity list for an activity search, otherwise
     * from the process list; with no hits in either list it returns an empty list.
     */
    private List<FieldValue> resolveSearchAfterSorters(ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults) {
        if (CollectionUtils.isEmpty(elasticAdvanceProcessSearchResults.getProcessDetails()) &&
                CollectionUtils.isEmpty(elasticAdvanceProcessSearchResults.getActivityDetails())) {
            return Collections.emptyList();
        } else {
            return elasticAdvanceProcessSearchResults.isActivitySearch() ?
                    Iterables.getLast(elasticAdvanceProcessSearchResults.getActivityDetails()).getSearchAfterSorters() :
                    Iterables.getLast(elasticAdvanceProcessSearchResults.getProcessDetails()).getSearchAfterSorters();
        }
    }
}
