/*
 * Evaluates a stored search view for the user bound to the current UserContext and returns its
 * columns and a counted page of rows. All public evaluate variants and evaluateSize lead into
 * executeViewEvaluation. It checks the user context, the view and the rights, then rebuilds the
 * view's search form from stored variables and the process definition. It may swap in
 * caller-supplied criteria, derives column definitions from the active criteria and fetches the
 * rows. Rows come from the Elastic search service when that feature is on and the requested window
 * fits within the configured maximum result window; otherwise they come from the database
 * searcher, and the page can also be registered in the sequential activity cache.
 */
package com.valdador.pwfl.workflow.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.OmitWhenEmptyException;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.distinction.dto.DistinctionDto;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchResults;
import com.valdador.pwfl.search.elastic.ElasticAdvanceProcessSearchService;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParameters;
import com.valdador.pwfl.search.elastic.ElasticResultConverterParametersProvider;
import com.valdador.pwfl.search.elastic.ElasticResultToAdvanceSearchResultConverter;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityProvider;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialViewFilters;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialActivityViewMapper;
import com.valdador.pwfl.workflow.activity.sequential.cache.view.SequentialCacheKeyViewId;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Registered as bean "viewEvaluator" and exposed as ViewEvaluator; it holds only injected
 * collaborators, so each call builds its own SearchContext and shares no per-call state through
 * fields.
 */
@Service("viewEvaluator")
@Provides(ViewEvaluator.class)
@Slf4j
public class ViewEvaluatorImpl implements ViewEvaluator, ExtendedViewEvaluator {

    @Autowired
    private VariableTypeResolver variableTypeResolver;
    @Autowired
    private SequentialActivityCache sequentialActivityCache;
    @Autowired
    private SearchFormModelBuilder searchFormModelBuilder;
    @Autowired
    private ElasticValueSearchModelConverter elasticValueSearchModelConverter;
    @Autowired
    private ElasticAdvanceProcessSearchService elasticAdvanceProcessSearchService;
    @Autowired
    private ElasticResultConverterParametersProvider elasticResultConverterParametersProvider;
    @Autowired
    private ElasticResultToAdvanceSearchResultConverter elasticResultToAdvanceSearchResultConverter;
    @Autowired
    private SequentialActivityViewMapper sequentialActivityViewMapper;
    @Autowired
    private ViewRightsService viewRightsService;
    @Autowired
    private ElasticConfig elasticConfig;

    /**
     * Defaults to sequential caching, no override variables, the view-rights check enabled and no
     * forced search backend.
     */
    @Transactional
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter) {
        return evaluate(viewId, start, limit, sorter, true);
    }

    @Transactional
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential) {
        return evaluate(viewId, start, limit, sorter, new LinkedList<>(), cacheSequential);
    }

    /**
     * Override variables replace stored criteria of the same name before columns are built; the
     * view-rights check is always enforced here.
     */
    @Override
    @Transactional
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, List<AdvanceVariableForm> overrideVariables, Boolean cacheSequential) {
        return executeViewEvaluation(viewId, start, limit, sorter,
                overrideVariables, cacheSequential, false, true,
                ViewEvaluatorForceSearchType.NONE
        );
    }

    /**
     * Passing ensureRights false skips only the view-rights check; the per-process access check in
     * executeViewEvaluation still applies when Elastic is in use.
     */
    @Override
    @Transactional
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential, Boolean ensureRights) {
        return executeViewEvaluation(viewId, start, limit, sorter,
                new LinkedList<>(), cacheSequential, false, ensureRights ,
                ViewEvaluatorForceSearchType.NONE);
    }

    /**
     * A forceSearchType of ELASTIC turns Elastic on even when the system parameter is off, and DB
     * turns it off; neither can turn it on while elasticConfig is disabled.
     */
    @Override
    public ViewResult evaluate(Long viewId, int start, int limit, Sorter sorter, Boolean cacheSequential, Boolean ensureRights, ViewEvaluatorForceSearchType forceSearchType) {
        return executeViewEvaluation(viewId, start, limit, sorter,
                new LinkedList<>(), cacheSequential, false, ensureRights ,
                forceSearchType);
    }

    /**
     * Instead of throwing, this returns an empty failed result with a total of 0 and no columns,
     * plus a localized message that takes the user name and process definition id as arguments.
     */
    private ViewResult noRightResult(String userName, String processDefId) {
        LocalizedString message = new LocalizedString("brak_uprawnien_do_procesu_w_widoku",
                Translators.get(this.getClass()), new Object[]{userName, processDefId});

        return ViewResult.builder()
                .columns(new ArrayList<>())
                .rows(new CountedResult(0L, new ArrayList<>()))
                .failure(true)
                .failureMessage(message)
                .build();
    }

    /**
     * Count-only run with start and limit 0, an empty sorter and no caching; no column definitions
     * are built and, under Elastic, no rows are fetched, so the answer is the total inside rows.
     */
    @Override
    @Transactional
    public ViewResult evaluateSize(Long viewId) {
        return executeViewEvaluation(viewId, 0, 0, new Sorter(), new ArrayList<>(),
                false, true, true, ViewEvaluatorForceSearchType.NONE);
    }

    private ViewResult executeViewEvaluation(Long viewId, int start, int limit,
                                             Sorter sorter, List<AdvanceVariableForm> overrideVariables,
                                             Boolean cacheSequential, boolean onlyCount, boolean ensureRights,
                                             ViewEvaluatorForceSearchType forceSearchType) {
        // The order matters: the user name below is read from the active context, and the rights
        // check needs the view returned by ensureViewExists.
        ensureUserContext();
        UserSearchViewTable view = ensureViewExists(viewId);
        String userName = UserContext.current().getUser().getUserName();
        if (ensureRights) {
            ensureRights(view, userName);
        }

        SearchContext searchContext = getSearchForm(viewId);
        String processDefId = searchContext.getProcessDefId();

        final boolean forceSearchInElastic = forceSearchType.equals(ViewEvaluatorForceSearchType.ELASTIC);
        final boolean forceSearchInDb = forceSearchType.equals(ViewEvaluatorForceSearchType.DB);
        // Example: elasticConfig enabled, ELASTIC_ENABLED false and forceSearchType ELASTIC gives
        // true; the same settings with DB give false.
        final boolean isElasticFeatureEnabled = elasticConfig.isEnabled() && !forceSearchInDb &&
                (SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)
                        || forceSearchInElastic);
        // The up-front process access check runs only on the Elastic path and when the view's
        // owner matches the current user, ignoring case; otherwise rights are handled inside
        // getData.
        final boolean checkProcessesRight = isElasticFeatureEnabled && (view == null || userName.equalsIgnoreCase(view.getUserName()));
        if (checkProcessesRight && !Authorization.hasAccessToProcess(userName, processDefId)) {
            return noRightResult(userName, processDefId);
        }
        final Map<String, ViewResultColumn> columnsDefinition;
        // Count-only runs neither apply override variables nor build columns; an empty ordered map
        // stands in so the row conversion still gets a definition.
        if (!onlyCount) {
            overrideVariables(searchContext, overrideVariables);
            columnsDefinition = buildColumnsDefinition(searchContext);
        } else {
            columnsDefinition = new LinkedHashMap<>();
        }

        CountedResult<ViewResultRow> data = getData(view, searchContext.getCriteria().toArray(new AdvanceVariableForm[]{}),
                userName, start, limit, resolveOrderType(sorter), resolveSortProperty(sorter), columnsDefinition, onlyCount,
                checkProcessesRight, isElasticFeatureEnabled);

        // Caching runs after fetching so the cached activities match exactly the page being
        // returned.
        if (cacheSequential) {
            cacheSequential(viewId, start, limit, sorter, data);
        }
        return ViewResult.builder()
                .columns(new ArrayList<>(columnsDefinition.values()))
                .rows(data)
                .build();
    }

    /**
     * For each non-null override, the first stored criterion with the same name (a null-safe
     * comparison) is replaced in place, so form order is kept; overrides whose names match nothing
     * are dropped. This mutates the context's criteria list.
     */
    private void overrideVariables(SearchContext searchContext, List<AdvanceVariableForm> variablesToOverride) {
        final List<AdvanceVariableForm> criteria = searchContext.criteria;
        variablesToOverride.stream()
                .filter(Objects::nonNull)
                .forEach(variable -> criteria.stream()
                        .filter(item -> StringUtils.equals(item.getName(), variable.getName()))
                        .findFirst()
                        .ifPresent(matchingVariable -> {
                            int matchingIndex = criteria.indexOf(matchingVariable);
                            criteria.set(matchingIndex, variable);
                        })
                );
    }

    /**
     * The page is cached only if every row has an activity definition id, an activity id and a
     * process id; a single row missing any of them stops caching, while an empty page passes the
     * check.
     */
    private void cacheSequential(Long viewId, int start, int limit,
                                 Sorter sorter, CountedResult<ViewResultRow> data) {
        try {
            List<ViewResultRow> results = data.getData();
            boolean notOnlyActivities = results.stream()
                    .anyMatch(row -> StringUtils.isEmpty(row.getActivityDefId()) || StringUtils.isEmpty(row.getActivityId()) || StringUtils.isEmpty(row.getProcessId()));
            if (notOnlyActivities) {
                return;
            }
            // currentRequestAttributes throws IllegalStateException when no request is bound to
            // the thread; the catch below turns that into an info log, so evaluations outside a
            // web request still return their result.
            String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
            new SequentialViewFilters(sorter, new AdvanceVariableForm[0]);
            List<SequentialActivity> activities = results.stream()
                    .map(item -> {
                        // A row is marked accepted when it offers no OpenActivity action, i.e. it
                        // is not open for the user.
                        boolean isOpen = item.getActions().stream()
                                .anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
                        SequentialActivity activity = new SequentialActivity(item.getProcessId(), item.getActivityId());
                        activity.setAccepted(!isOpen);
                        return activity;
                    }).collect(Collectors.toList());

            // Lets the cache fetch further pages on demand by re-evaluating this same view with
            // the same sorter, no overrides and caching off, so the nested call does not re-enter
            // cacheSequential; begin and end are passed as start and limit.
            SequentialActivityProvider sequentialActivityProvider = (begin, end) ->
                    sequentialActivityViewMapper.map(evaluate(viewId, begin.intValue(), end.intValue(), sorter, new ArrayList<>(), false));

            // The key combines session id and view id, so each session keeps its own activity
            // sequence per view.
            sequentialActivityCache.cache(new SequentialCacheKeyViewId(sessionId, viewId), SequentialCacheSourceType.VIEW, sequentialActivityProvider, start, limit, activities);
        } catch (IllegalStateException ex) {
            log.info("No session bound to this thread");
        }
    }

    private void ensureUserContext() {
        if (!UserContext.isActive()) {
            throw new ViewEvaluatorException("Cannot evaluate view without active UserContext. It must be specified which user executes view. Use UserContext#activate to specify the user before evaluates view.");
        }
    }

    /**
     * A null id and an unknown id both raise ViewEvaluatorException; the lookup uses the id's
     * string form.
     */
    private UserSearchViewTable ensureViewExists(Long viewId) {
        if (viewId == null) {
            throw new ViewEvaluatorException("ViewId is null.");
        }

        UserSearchViewTable userSearchViewTable = CoreTools.getUserSearchView(String.valueOf(viewId));
        if (userSearchViewTable == null) {
            throw new ViewEvaluatorException("View with id [" + viewId + "] does not exist.");
        }
        return userSearchViewTable;
    }

    /**
     * The rights service decides from the view id, the view owner's user name and the current user
     * name.
     */
    private void ensureRights(UserSearchViewTable view, String userName) {
        if (!viewRightsService.hasRightsToView(String.valueOf(view.getId()), view.getUserName(), userName)) {
            throw new ViewEvaluatorException("User [" + userName + "] does not have rights to view with id [" + view.getId() + "]");
        }
    }

    /**
     * The form is built in two layers. First come the static elements from ViewStaticForm, each
     * filled from the stored view variable with the same id; that variable is removed from
     * viewForm, so what remains are process variables only.
     */
    private SearchContext getSearchForm(Long viewId) {
        final SearchContext searchContext = new SearchContext();
        Map<String, AdvanceVariableForm> searchForm = new LinkedHashMap<>();
        final Map<String, AdvanceSearchVariableTable> viewForm = getViewForm(viewId);
        //add elements which are not dependent to process
        ViewStaticForm.getElements()
                .forEach((id, predefined) -> addFormElement(
                        searchForm, id, predefined.getName().get(), viewForm.remove(id), searchContext));

        // The static "procDefId" element carries the process definition id stored in the view;
        // when the view stored none its value stays unset and only static elements are used.
        String processDefId = searchForm.get("procDefId").getValue();
        if (StringUtils.isNotBlank(processDefId)) {
            //if process def exists in view form, add process-dependant variables to form
            org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance()
                    .getPackageByProcessDefinitionId(processDefId);
            // If no package holds the process definition, processDefId and pack stay unset on the
            // context, so isProcessSearch is false and every non-static element later resolves to
            // STRING.
            if (pack != null) {
                WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
                searchContext.setProcessDefId(processDefId);
                searchContext.setPack(pack);

                I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
                Map<String, AdvanceVariableForm> variablesForm = new LinkedHashMap<>();
                viewForm.forEach((id, variable) -> {
                    // Extra variables and names that are not data fields of this process are left
                    // out of the form.
                    if (variable.isExtra() || wp.getDataField(id) == null) {
                        return;
                    }
                    String variableName = translator.getString(variableNameKey(id, processDefId, pack.getId()));
                    addFormElement(variablesForm, id, variableName, variable, searchContext);
                });

                // Process variables are ordered by translated display name using the shared
                // collator and re-keyed by name in that order; they are appended after the static
                // elements, and on a duplicate name the later entry wins.
                Map<String, AdvanceVariableForm> variables = variablesForm.values().stream()
                        .sorted(Comparator.comparing(AdvanceVariableForm::getViewname, CollatorInstance.get()))
                        .collect(Collectors.toMap(AdvanceVariableForm::getName, Function.identity(), (oldValue, newValue) -> newValue, LinkedHashMap::new));
                searchForm.putAll(variables);
            }
        }

        // The criteria list copies the form in order: static elements first, then sorted process
        // variables.
        searchContext.setCriteria(new ArrayList<>(searchForm.values()));
        return searchContext;
    }

    /**
     * Keyed by variable name in stored order; when two rows share a name the later one replaces
     * the earlier.
     */
    private Map<String, AdvanceSearchVariableTable> getViewForm(Long viewId) {
        return CoreTools.getAllAdvanceSearchVariableInView(String.valueOf(viewId)).stream()
                .collect(Collectors.toMap(AdvanceSearchVariableTable::getName, Function.identity(), (oldValue, newValue) -> newValue, LinkedHashMap::new));
    }

    /**
     * Name and display name are always set; value, range bound, position, active flag, sort type,
     * upper-case flag and search mode are copied only when a stored element exists, so static
     * elements missing from the view keep them unset.
     */
    private void addFormElement(Map<String, AdvanceVariableForm> searchForm, String id, String name, AdvanceSearchVariableTable element, SearchContext searchContext) {
        AdvanceVariableForm searchElement = new AdvanceVariableForm();
        searchElement.setName(id);
        searchElement.setViewname(name);
        if (element != null) {
            searchElement.setValue(element.getValue());
            String value2 = element.getValue2();
            searchElement.setValue2(value2);
            searchElement.setPosition(element.getPosition());
            searchElement.setActive(element.getActive());
            searchElement.setSortType(element.getSortType());
            searchElement.setUpperCase(element.getUppercase());

            // Passing true keeps array types whole, so an array variable is not treated as its
            // element type when choosing a mode.
            Type<?> type = resolveType(id, searchContext, true);

            SearchMode searchMode = element.getSearchMode();
            // A stored mode wins. Without one, INTEGER or FLOAT gives RANGE, then a non-blank
            // value2 gives RANGE, else SINGLE. Example: a string variable with value "a", value2
            // "z" and no mode becomes RANGE.
            if (searchMode == null && (type.equals(Types.INTEGER) || type.equals(Types.FLOAT))) {
                searchElement.setSearchMode(SearchMode.RANGE.name());
            } else if (searchMode == null && StringUtils.isNotBlank(value2)) {
                searchElement.setSearchMode(SearchMode.RANGE.name());
            } else if (searchMode == null) {
                searchElement.setSearchMode(SearchMode.SINGLE.name());
            } else {
                searchElement.setSearchMode(searchMode.name());
            }
        }
        // Putting under the id replaces any entry already stored for that id.
        searchForm.put(id, searchElement);
    }

    /**
     * Builds the translation key for a data field scoped by package and process, which I18Nxpdl
     * resolves to the display name for the current locale.
     */
    private String variableNameKey(String id, String processDefId, String packageId) {
        return XpdlKey.forPackage(packageId)
                .forProcess(processDefId)
                .forDataField(id)
                .getKey();
    }

    // 0 - no sorting, 1 - descending, 2 - ascending
    private int resolveOrderType(Sorter sorter) {
        if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
            return 0;
        }
        // Example: property "name" with a null direction gives 2, DESC gives 1 and any other
        // direction gives 2; a blank property gives 0 whatever the direction.
        if (sorter.getDirection() == null) {
            return 2;
        }
        switch (sorter.getDirection()) {
            case DESC:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * A missing or blank property becomes an empty string rather than null, matching orderType 0.
     */
    private String resolveSortProperty(Sorter sorter) {
        if (sorter == null || StringUtils.isBlank(sorter.getProperty())) {
            return "";
        }
        return sorter.getProperty();
    }

    /**
     * Returns the total plus converted rows. With Elastic, the count comes from Elastic, and rows
     * come from Elastic only if the window fits; otherwise rows come from the database searcher,
     * whose count query supplies the total when Elastic is off.
     */
    private CountedResult<ViewResultRow> getData(UserSearchViewTable view, AdvanceVariableForm[] searchCriteria,
                                                 String userName, Integer start, Integer limit, int orderType,
                                                 String orderProperty, Map<String, ViewResultColumn> columnsDefinition,
                                                 boolean onlyCount, boolean checkProcessesRight,
                                                 boolean isElasticFeatureEnabled) {

        long total = 0;
        final Vector<String> countQuery = new Vector<>();
        ElasticSearchModel elasticSearchModel = null;
        String sortDirection = null;
        SearchFormModelDto searchFormModelDto = searchFormModelBuilder.buildSearchFormModel(searchCriteria);
        boolean emptyProcessDefSearch = AdvanceProcessSearchService.checkEmptyProcessDef(searchFormModelDto);
        boolean openAndMyActivitiesCheckboxes = AdvanceProcessSearchService.checkOpenAndMyActivitiesCheckboxes(searchFormModelDto);
        boolean openAndUsernameTagActivities =  AdvanceProcessSearchService.checkOpenAndUsernameTagActivities(searchFormModelDto);
        log.debug("checkProcessesRight: " + checkProcessesRight + " emptyProcessDefSearch: " + emptyProcessDefSearch
                + " openAndMyActivitiesCheckboxes: " + openAndMyActivitiesCheckboxes + " openAndUsernameTagActivities: "
                + openAndUsernameTagActivities);

        // orderType 0 leaves sortDirection null, meaning no sort is passed to the Elastic model.
        if (orderType == 2 || orderType == 1) {
            sortDirection = orderType == 2 ? "ASC" : "DESC";
        }

        if (isElasticFeatureEnabled) {
            // Reads as (not checked up front and a process definition is set) or either
            // open-activity checkbox flag; when true, no list of authorized processes is built or
            // applied.
            boolean doNotCheckRights = !checkProcessesRight && !emptyProcessDefSearch || openAndMyActivitiesCheckboxes || openAndUsernameTagActivities;
            List<String> authorizedProcessDefIds = doNotCheckRights ? null
                    : Authorization.getAccessibleProcessesForUser(userName);

            // When rights filtering is needed but the user can access no process, a zero result is
            // returned without querying Elastic.
            if (!doNotCheckRights && CollectionUtils.isEmpty(authorizedProcessDefIds)) {
                return new CountedResult(total, new ArrayList<>());
            }

            try {
                elasticSearchModel =  elasticValueSearchModelConverter.fromSearchModel(
                        searchFormModelDto, orderProperty, sortDirection, !doNotCheckRights, authorizedProcessDefIds);

            } catch (OmitWhenEmptyException e) {
                return new CountedResult(0L, new ArrayList<>());
            }

            // The total is counted before paging because limit 0 below means "fetch all" and uses
            // it.
            total = elasticAdvanceProcessSearchService.getCount(elasticSearchModel);

        }
        // Null or negative start and limit become 0; a limit of 0 then means all rows on the
        // Elastic path.
        start = (start == null || start < 0) ? 0 : start;
        limit = (limit == null || limit < 0) ? 0 : limit;

        long EFFECTIVE_ELASTIC_LIMIT = SystemProperties.getLong(DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW);
        // Example: start 9000, limit 0, total 2500 gives 11500; with a maximum window of 10000 the
        // rows come from the database searcher. With limit 50 it gives 9050, which fits.
        long elasticPagingSizeLimit = start + (limit == 0 ? total : limit);

        List<AdvanceSearchResult> result;
        // Count-only with Elastic skips fetching, since the total is already known.
        if (isElasticFeatureEnabled && onlyCount) {
            result = Collections.emptyList();
        } else if (isElasticFeatureEnabled && elasticPagingSizeLimit <= EFFECTIVE_ELASTIC_LIMIT) {
            // With limit 0 the whole counted total is requested, cast to int.
            int elasticSearchLimit = limit == 0 ? (int) total : limit;
            ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults = elasticAdvanceProcessSearchService.search(
                    elasticSearchModel, start, elasticSearchLimit);
            ElasticResultConverterParameters.ElasticResultConverterParametersBuilder elasticResultConverterParametersBuilder;
            try {
                // Besides the form model and criteria, the converter parameters carry the view id,
                // the user name and the view's accept-many-tasks flag, where a null flag counts as
                // false.
                elasticResultConverterParametersBuilder = elasticResultConverterParametersProvider.getParameters(
                        searchFormModelDto,
                        null,
                        null,
                        Arrays.asList(searchCriteria),
                        false,
                        view.getId(),
                        BooleanUtils.toBoolean(view.getAcceptManyTasks()), null, null, userName);
            } catch (OmitWhenEmptyException e) {
                return new CountedResult(0L, new ArrayList<>());
            }
            elasticResultConverterParametersBuilder.elasticAdvanceProcessSearchResults(elasticAdvanceProcessSearchResults);

            result = elasticResultToAdvanceSearchResultConverter.convert(elasticResultConverterParametersBuilder.build());
        } else {
            // On the database path, if process rights were not checked up front, they are checked
            // when no process definition is given and neither open-activity flag is set.
            if (!checkProcessesRight) {
                checkProcessesRight = emptyProcessDefSearch && !openAndMyActivitiesCheckboxes && !openAndUsernameTagActivities;
            }
            // The searcher adds count queries to countQuery, which the total is read from below
            // when Elastic is off.
            result = AdvanceProcessSearcherContractorsFeature.search(searchCriteria, userName, limit, start, orderType,
                    orderProperty, countQuery, checkProcessesRight, false, onlyCount, false, true,
                    view.getId());
        }

        // Only the first collected count query is run; with Elastic on, the Elastic count is kept
        // even when rows came from the database.
        if (!isElasticFeatureEnabled && !countQuery.isEmpty()) {
            total = CoreTools.getSizeAdavanceProcessSearch(countQuery.get(0));
        }

        // An empty result still reports the total, which is how count-only calls return their
        // answer.
        if (CollectionUtils.isEmpty(result)) {
            return new CountedResult(total, new ArrayList<>());
        }

        // Distinctions are applied to the raw results first so the converted rows carry them.
        distinguishResult(result, view.getId());
        List<ViewResultRow> data = result.stream()
                .map(row -> row.toViewResultRow(columnsDefinition))
                .collect(Collectors.toList());
        return new CountedResult(total, data);
    }

    /**
     * Distinction rules are loaded by view id; any failure is logged and swallowed so the page is
     * still returned without distinctions.
     */
    private void distinguishResult(List<AdvanceSearchResult> results, Long viewId) {
        try {
            List<DistinctionDto> distinctions = DistinctionUtil.getDistinctions(String.valueOf(viewId));
            DistinctionUtil.distinguishValues(results, distinctions);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Columns come only from criteria whose active flag is "on", ordered by numeric position with
     * unparseable positions last; each column type is resolved with arrays unwrapped to their
     * element type. A duplicate name keeps the later definition.
     */
    private Map<String, ViewResultColumn> buildColumnsDefinition(SearchContext searchContext) {
        try {
            return searchContext.getCriteria().stream()
                    .filter(criteria -> "on".equals(criteria.getActive()))
                    .sorted(Comparator.comparing(criteria -> resolvePosition(criteria.getPosition())))
                    .collect(Collectors.toMap(
                            AdvanceVariableForm::getName,
                            criteria -> ViewResultColumn.builder()
                                    .id(criteria.getName())
                                    .name(criteria.getViewname())
                                    .type(resolveType(criteria.getName(), searchContext, false))
                                    .build(),
                            (oldValue, newValue) -> newValue,
                            LinkedHashMap::new));
        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Example: "3" gives 3, while null or "x" gives Integer.MAX_VALUE, so such columns sort last
     * and, because the sort is stable, keep their form order.
     */
    private Integer resolvePosition(String position) {
        try {
            return Integer.parseInt(position);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Type lookup goes from the static element's type, to the process data field's guessed type,
     * and falls back to STRING. With isSearchModeResolveType false an array type is unwrapped, so
     * an array of integers becomes an integer column.
     */
    private Type<?> resolveType(String elementId, SearchContext searchContext, boolean isSearchModeResolveType) {
        ViewFormElement staticElement = ViewStaticForm.getElements().get(elementId);
        if (staticElement != null) {
            return staticElement.getType();
        }

        if (searchContext.isProcessSearch()) {
            WorkflowProcess wp = searchContext.getWorkflowProcess();
            if (wp != null) {
                DataField variable = wp.getDataField(elementId);
                if (variable != null) {
                    Type<?> type = variableTypeResolver.guessType(variable);
                    if (Types.isArray(type) && !isSearchModeResolveType) {
                        type = ((ArrayType) type).getElementType();
                    }
                    return type;
                }
            }
        }

        return Types.STRING;
    }

    /**
     * Per-call holder for the resolved process definition id, its package and the ordered
     * criteria; Lombok supplies the accessors used by the enclosing class.
     */
    @Data
    class SearchContext {
        private String processDefId;
        private org.enhydra.shark.xpdl.elements.Package pack;
        private List<AdvanceVariableForm> criteria;

        /**
         * Both the id and the package are required; getSearchForm sets them together only when the
         * package was found.
         */
        private boolean isProcessSearch() {
            return StringUtils.isNotBlank(processDefId) && pack != null;
        }

        public WorkflowProcess getWorkflowProcess() {
            if (!isProcessSearch()) {
                return null;
            }
            return pack.getWorkflowProcess(processDefId);
        }
    }

}
