/*
 * Serves the logged-in user's workflow activities as REST endpoints for open and finished task
 * lists, their counts, the process types behind them, and file exports. Each endpoint turns the
 * state path segment into an enum, picks a matching service method reference, and calls it with
 * the user name from the session. List endpoints map the results to DTOs concurrently, record
 * audit entries, and outside simulation refresh a per-session sequential activity cache. Export
 * works in two steps: a POST stores the posted DTO list in a temp-file cache and returns a URI
 * with the cache id, and a later GET with that id reads the list back once and writes the file.
 * Any IllegalArgumentException from these handlers becomes a 400 response carrying its message.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import static com.valdador.pwfl.audit.builder.AuditBuilder.getInstance;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_OPEN_USER_ACTIVITIES;
import static com.valdador.pwfl.audit.util.AuditTypes.AUDIT_OPEN_USER_FINISHED_ACTIVITIES;
import static com.valdador.pwfl.export.model.ExportColumnBuilder.create;
import static com.valdador.pwfl.util.Exceptions.sneakyThrows;
import static com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType.USER_ACTIVITIES;
import static com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils.isInSimulation;

import com.google.common.collect.ImmutableMap;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper.HibernateCallable;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivitiesCounter;
import com.valdador.pwfl.workflow.activity.ActivitiesProvider;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.FinishedUserActivityState;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.internal.AdvancedActivityService;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityStatus;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityProvider;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialActivityUserActivitiesMapper;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialCacheKeyUserActivities;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.UserActivitySequentialMeta;
import com.valdador.pwfl.workflow.activity.util.UserActivityMapper;
import com.valdador.pwfl.workflow.process.internal.ProcessTypeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * As a Spring controller this is one shared instance serving concurrent requests, so its fields
 * hold only injected collaborators, the export cache and a date format that is cloned before each
 * use.
 */
@Slf4j
@RestController
@RequestMapping("/activities/advanced")
@Api(value = "Advanced Activities", tags = "activities", description = "Advanced activities operations")
public class AdvancedActivityController {

    /**
     * SimpleDateFormat keeps mutable parsing state and is not thread-safe, so the export columns
     * format with a clone of this instance rather than with the shared one.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Autowired
    private AdvancedActivityService advancedActivityService;
    @Autowired
    private ProcessTypeService processTypeService;
    @Autowired
    private UserActivityMapper userActivityMapper;
    @Autowired
    private ExportService exportService;
    @Autowired
    private MessageHelperBean messageHelper;
    /**
     * Optional bean: if absent this field stays null, yet the list endpoints and the next-update
     * endpoint call it whenever they cache sequential activities.
     */
    @Autowired(required = false)
    private SequentialActivityCache sequentialActivityCache;
    /**
     * Optional like the cache above; it turns fetched activities or posted metadata into the
     * entries the sequential cache stores.
     */
    @Autowired(required = false)
    private SequentialActivityUserActivitiesMapper sequentialActivityUserActivitiesMapper;
    @Autowired
    private TransactionWrapper transactionWrapper;
    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Holds the activity lists posted for export, keyed by a random UUID; set once in init and
     * used by getRedirectUri and getCachedActivities.
     */
    private PlusWorkflowTempFileCache exportCache;

    /**
     * Runs after field injection, because cacheFactory is not yet set while the constructor runs;
     * every export call depends on exportCache being created here.
     */
    @PostConstruct
    private void init() {
        // The cache is built with the default temp-file cache config, so any expiry or size limit
        // comes from those defaults.
        exportCache = cacheFactory.createTempFileCache(
                SystemCacheId.ADVANCED_ACTIVITY_EXPORT_CACHE,
                TempFileCacheConfig.builder().build()
        );
    }

    /**
     * Returns one page of open activities for the current user in the given state, wrapped with
     * the total count, and refreshes the session's sequential cache as a side effect.
     */
    @GetMapping("my/open/{state}")
    @ResponseBody
    @ApiOperation(value = "Downloading finished tasks", notes = "Retrieves a list of finished activities for user with state")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    public CountedResult<UserActivityDto> getOpenActivitiesAssignedToUserForState(
            HttpServletRequest request,
            @ApiParam(value = "State of the tasks", required = true)
            @PathVariable String state,
            @ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty", required = true)
            @RequestParam(required = false, defaultValue = "")
            List<String> processDefinitionIds,
            @ApiParam(value = "Result number from which results are to be returned", required = true) @RequestParam(required = false)
            Integer start,
            @ApiParam(value = "Number of returned results", required = true) @RequestParam(required = false)
            Integer limit,
            @ApiParam(value = "Sort by", required = false, defaultValue = "activityDate") @RequestParam(required = false, defaultValue = "activityDate")
            String sortBy,
            @ApiParam(value = "Sort direction", required = false, defaultValue = "DESC") @RequestParam(required = false, defaultValue = "DESC")
            SortDirection sortDirection,
            @ApiParam(value = "Is gadget request", required = false) @RequestParam(required = false)
            boolean gadget
    ) {
        // Matches the path segment to a state by its path value, ignoring case; an unknown segment
        // throws an IllegalArgumentException with no message, which the handler below turns into a
        // 400.
        OpenUserActivityState activityState = Arrays
                .stream(OpenUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst().orElseThrow(IllegalArgumentException::new);
        // The audit entry is prepared before the lookup so the same parameters go into the success
        // or failure record, whichever comes.
        AuditBuilder auditBuilder = getInstance()
                .type(AUDIT_OPEN_USER_ACTIVITIES)
                .params(getOpenActivitiesAuditParams(activityState, processDefinitionIds, sortBy, sortDirection));
        // A single provider is chosen here and reused both for this page and, lazily, inside the
        // sequential cache loader below, so both always read the same state.
        ActivitiesProvider provider;
        switch (activityState) {
            case OPEN:
                provider = advancedActivityService::getOpenActivitiesAssignedToUser;
                break;
            case NEW:
                provider = advancedActivityService::getNewActivitiesAssignedToUser;
                break;
            case RUNNING:
                provider = advancedActivityService::getRunningActivitiesAssignedToUser;
                break;
            case WAITING_TO_START:
                provider = advancedActivityService::getWaitingToStartActivitiesAssignedToUser;
                break;
            case IN_SUBSTITUTION:
                provider = advancedActivityService::getActivitiesInSubstitutionAssignedToUser;
                break;
            case EXCEEDED_DEADLINE:
                provider = advancedActivityService::getOpenActivitiesWithExceededDeadlineAssignedToUser;
                break;
            default:
                // Reached only for a state value with no case above; the failure is audited before
                // the 400.
                auditBuilder.buildFailure(request);
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }
        // The user name comes from the session, never from a request parameter, so a caller can
        // only list their own activities.
        String userName = SessionUtils.getLoggedUserName();
        CountedResult<UserActivity> activities;
        List<UserActivityDto> result;
        try {
            // start and limit may be null; they are passed through unchanged, and the export
            // endpoint relies on null meaning no paging.
            activities = provider.getActivities(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
            Locale locale = LocaleContextHolder.getLocale();
            // Each activity is mapped to a DTO on a pool of threads; the locale is read on the
            // request thread first because LocaleContextHolder is thread-bound and the worker
            // threads would not see it.
            result = ThreadPoolExecutor.mapConcurrently(activities.getData(), userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale));
        } catch (Exception e) {
            // Gadget requests are never audited, neither on failure here nor on success below.
            if (!gadget) {
                auditBuilder.buildFailure(request);
            }
            throw e;
        }
        // A limit of 1000 or more marks a bulk fetch used to fill a cache, and such fetches skip
        // the success audit: limit 1000 is not audited, limit 999 is.
        boolean isCacheRequest = limit != null && limit >= 1000;
        if (!isCacheRequest && !gadget) {
            auditBuilder.buildSuccess(request);
        }
        // The total comes from the provider's count and not from the page size, so a page of 20
        // can report a total of 500.
        CountedResult<UserActivityDto> results = new CountedResult<>(activities.getTotal(), result);
        // In simulation nothing is written to the sequential cache, so a simulated run leaves the
        // cache as it was.
        if (!isInSimulation()) {
            // Loader the sequential cache can call later to fetch a further range: begin and end
            // are passed as start and limit to the same provider with the same filters and
            // sorting, and checked exceptions from the fetch are rethrown unchecked through
            // sneakyThrows.
            SequentialActivityProvider sequentialActivityProvider = (begin, end) -> sequentialActivityUserActivitiesMapper.mapOpenActivities(
                 sneakyThrows(
                    () -> provider.getActivities(userName, processDefinitionIds, begin, end, sortBy, sortDirection).getData()
                )
            );
            // The cache is keyed by the HTTP session id, so each session keeps its own sequence;
            // true marks the entries as open activities.
            cacheSequentialActivities(results, start, limit, request.getSession(false).getId(), sequentialActivityProvider, true);
        }
        return results;
    }

    /**
     * Counts the open activities of the current user in the given state; the state is resolved
     * exactly as in the list endpoint.
     */
    @GetMapping("my/open/{state}/count")
    @ResponseBody
    @ApiOperation(value = "Downloading finished tasks count", notes = "Retrieves a count of finished activities for user with state")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    public Long countOpenActivitiesAssignedToUserForState(
            @ApiParam(value = "State of the tasks", required = true)
            @PathVariable String state,
            @ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty", required = true)
            @RequestParam(required = false, defaultValue = "")
            List<String> processDefinitionIds
    ) {
        OpenUserActivityState activityState = Arrays
                .stream(OpenUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst().orElseThrow(IllegalArgumentException::new);
        // The count methods are picked per state to mirror the list providers, so a count matches
        // the total of the list for the same filters.
        ActivitiesCounter counter;
        switch (activityState) {
            case OPEN:
                counter = advancedActivityService::countOpenActivitiesAssignedToUser;
                break;
            case NEW:
                counter = advancedActivityService::countNewActivitiesAssignedToUser;
                break;
            case RUNNING:
                counter = advancedActivityService::countRunningActivitiesAssignedToUser;
                break;
            case WAITING_TO_START:
                counter = advancedActivityService::countWaitingToStartActivitiesAssignedToUser;
                break;
            case IN_SUBSTITUTION:
                counter = advancedActivityService::countActivitiesInSubstitutionAssignedToUser;
                break;
            case EXCEEDED_DEADLINE:
                counter = advancedActivityService::countOpenActivitiesWithExceededDeadlineAssignedToUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }
        // Only the process filter reaches the counter; sorting and paging play no part in a count.
        String userName = SessionUtils.getLoggedUserName();
        try {
            return counter.countActivities(userName, processDefinitionIds);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Finished-activity counterpart of the open list endpoint; it has no gadget flag, so its audit
     * follows only the bulk-fetch rule.
     */
    @GetMapping("my/finished/{state}")
    @ResponseBody
    @ApiOperation(value = "Downloading finished tasks", notes = "Retrieves a list of finished activities for user with state")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    public CountedResult<UserActivityDto> getFinishedActivitiesForUserAndState(
            HttpServletRequest request,
            @ApiParam(value = "State of the tasks", required = true)
            @PathVariable String state,
            @ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty", required = true)
            @RequestParam(required = false, defaultValue = "") List<String> processDefinitionIds,
            @ApiParam(value = "Result number from which results are to be returned", required = true) @RequestParam(required = false)
            Integer start,
            @ApiParam(value = "Number of returned results", required = true) @RequestParam(required = false)
            Integer limit,
            @ApiParam(value = "Sort by", required = false, defaultValue = "activityDate") @RequestParam(required = false, defaultValue = "activityDate")
            String sortBy,
            @ApiParam(value = "Sort direction", required = false, defaultValue = "DESC") @RequestParam(required = false, defaultValue = "DESC")
            SortDirection sortDirection
    ) {
        // Resolves the path segment against the finished states, case-insensitively; no match
        // throws IllegalArgumentException and gives a 400.
        FinishedUserActivityState finishedActivityState = Arrays
                .stream(FinishedUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst().orElseThrow(IllegalArgumentException::new);
        // Uses the finished-activities audit type, so these reads are audited apart from the
        // open-list reads.
        AuditBuilder auditBuilder = getInstance()
                .type(AUDIT_OPEN_USER_FINISHED_ACTIVITIES)
                .params(getFinishedActivitiesAuditParams(finishedActivityState, processDefinitionIds, sortBy, sortDirection));
        ActivitiesProvider provider;
        switch (finishedActivityState) {
            case FINISHED:
                provider = advancedActivityService::getAllFinishedActivitiesForUser;
                break;
            case FAILED:
                provider = advancedActivityService::getFailedFinishedActivitiesForUser;
                break;
            case SUCCESSFUL:
                provider = advancedActivityService::getSuccessfulFinishedActivitiesForUser;
                break;
            case PROCESSING:
                provider = advancedActivityService::getProcessingFinishedActivitiesForUser;
                break;
            default:
                // As in the open list, the unsupported-state failure is audited before the
                // exception.
                auditBuilder.buildFailure(request);
                throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
        }
        String userName = SessionUtils.getLoggedUserName();
        CountedResult<FinishedUserActivity> activities;
        List<UserActivityDto> result;
        try {
            // Same call shape as the open providers, but the result holds FinishedUserActivity
            // items, which the mapper turns into the shared DTO.
            activities = provider.getActivities(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
            Locale locale = LocaleContextHolder.getLocale();
            result = ThreadPoolExecutor.mapConcurrently(activities.getData(), userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale));
        } catch (Exception e) {
            // Failures are always audited here, since this endpoint has no gadget exemption.
            auditBuilder.buildFailure(request);
            throw e;
        }
        // Same threshold as the open list: a limit of 1000 or more skips the success audit.
        boolean isCacheRequest = limit != null && limit >= 1000;
        if (!isCacheRequest) {
            auditBuilder.buildSuccess(request);
        }
        CountedResult<UserActivityDto> results = new CountedResult<>(activities.getTotal(), result);
        if (!isInSimulation()) {
            // The finished mapper is used so the cache loader builds entries for finished
            // activities.
            SequentialActivityProvider sequentialActivityProvider = (begin, end) -> sequentialActivityUserActivitiesMapper.mapFinishedActivities(
                 sneakyThrows(() -> provider.getActivities(userName, processDefinitionIds, begin, end, sortBy, sortDirection).getData())
            );
            // false marks the cached entries as not open, unlike the open list, which passes true.
            cacheSequentialActivities(results, start, limit, request.getSession(false).getId(), sequentialActivityProvider, false);
        }
        return results;
    }

    /**
     * Counts the finished activities of the current user in the given state, mirroring the
     * finished list's state mapping.
     */
    @GetMapping("my/finished/{state}/count")
    @ResponseBody
    @ApiOperation(value = "Downloading finished tasks count", notes = "Retrieves a count of finished activities for user with state")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    public Long countFinishedActivitiesForUserAndState(
            @ApiParam(value = "State of the tasks", required = true)
            @PathVariable String state,
            @ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty", required = true)
            @RequestParam(required = false, defaultValue = "")
            List<String> processDefinitionIds
    ) {
        FinishedUserActivityState finishedActivityState = Arrays
                .stream(FinishedUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst().orElseThrow(IllegalArgumentException::new);
        ActivitiesCounter counter;
        switch (finishedActivityState) {
            case FINISHED:
                counter = advancedActivityService::countAllFinishedActivitiesForUser;
                break;
            case FAILED:
                counter = advancedActivityService::countFailedFinishedActivitiesForUser;
                break;
            case SUCCESSFUL:
                counter = advancedActivityService::countSuccessfulFinishedActivitiesForUser;
                break;
            case PROCESSING:
                counter = advancedActivityService::countProcessingFinishedActivitiesForUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
        }
        // The count is always taken for the session user only.
        String userName = SessionUtils.getLoggedUserName();
        try {
            return counter.countActivities(userName, processDefinitionIds);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lists the process types that the user's open activities in the given state belong to, with
     * localized names and descriptions, sorted for display.
     */
    @GetMapping("my/open/{state}/processTypes")
    @ResponseBody
    @ApiOperation(value = "Downloading process types for finished activities", notes = "Retrieves a list of process types for finished activities")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    public List<com.valdador.pwfl.web.dto.archive.ProcessTypeDto> getProcessTypesForActivities(
            HttpServletRequest request,
            @ApiParam(value = "State of the tasks", required = true) @PathVariable String state
    ) {
        OpenUserActivityState activityState = Arrays
                .stream(OpenUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst().orElseThrow(IllegalArgumentException::new);
        // Uses a local interface, since these service methods take only the user name.
        ActivitiesProcessDefIdsProvider provider;
        switch (activityState) {
            case OPEN:
                provider = advancedActivityService::getProcessDefIdsForOpenActivitiesAssignedToUser;
                break;
            case NEW:
                provider = advancedActivityService::getProcessDefIdsForNewActivitiesAssignedToUser;
                break;
            case RUNNING:
                provider = advancedActivityService::getProcessDefIdsForRunningActivitiesAssignedToUser;
                break;
            case WAITING_TO_START:
                provider = advancedActivityService::getProcessDefIdsForWaitingToStartActivitiesAssignedToUser;
                break;
            case IN_SUBSTITUTION:
                provider = advancedActivityService::getProcessDefIdsForActivitiesInSubstitutionAssignedToUser;
                break;
            case EXCEEDED_DEADLINE:
                provider = advancedActivityService::getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }
        // Read outside the transaction so the session lookup does not depend on the callback's
        // thread state.
        String userName = SessionUtils.getLoggedUserName();

        // The lookup and the process type reads run inside one Hibernate transaction, so entities
        // loaded by the service can be read while the DTOs are built.
        return transactionWrapper.doInHibernateTransaction((HibernateCallable<List<com.valdador.pwfl.web.dto.archive.ProcessTypeDto>>) session -> {
            // Gets the distinct process definition ids in use for this user's activities; their
            // types are loaded in one call below.
            List<String> processDefIds = provider.getProcessDefIds(userName);
            // The translator is built from the request, so names come out in the caller's
            // language.
            I18Nxpdl xpdlTranslator = new I18Nxpdl(request);
            return processTypeService.getProcessTypesForProcessDefIds(processDefIds).stream()
                    .map(processType -> {
                        // The translation key joins the package id and process definition id; the
                        // name and description use the key and its description form of the same
                        // key.
                        String translatedName = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId()).forProcess(processType.getProcessDefId()).getKey());
                        String translatedDescription = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId()).forProcess(processType.getProcessDefId()).getKeyDesc());
                        // The DTO keeps both the raw and the translated name and description, with
                        // the translated abbreviation and the icon color for display.
                        return com.valdador.pwfl.web.dto.archive.ProcessTypeDto.builder()
                                .name(processType.getName())
                                .translatedName(translatedName)
                                .description(processType.getDescription())
                                .translatedDescription(translatedDescription)
                                .packageId(processType.getPackageId())
                                .processDefId(processType.getProcessDefId())
                                .abbreviation(processType.getTranslatedAbbreviation())
                                .color(processType.getIconColor())
                                .build();
                    })
                    .sorted((proc1, proc2) -> proc1.getTranslatedName().compareToIgnoreCase(proc2.getTranslatedName()))
                    .collect(Collectors.toList());
        });
    }

    /**
     * Finished-state counterpart of the process-type endpoint, using the finished process
     * definition id lookups.
     */
    @GetMapping("my/finished/{state}/processTypes")
    @ResponseBody
    @ApiOperation(value = "Downloading process types for finished activities", notes = "Retrieves a list of process types for finished activities")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    public List<com.valdador.pwfl.web.dto.archive.ProcessTypeDto> getProcessTypesForFinishedActivities(
            HttpServletRequest request,
            @ApiParam(value = "State of the tasks", required = true) @PathVariable String state
    ) {
        // Unknown states give a 400 through the IllegalArgumentException handler.
        FinishedUserActivityState finishedActivityState = Arrays
                .stream(FinishedUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst().orElseThrow(IllegalArgumentException::new);
        // A separate interface type with the same shape as the open one, used for the finished
        // lookups.
        FinishedActivitiesProcessDefIdsProvider provider;
        switch (finishedActivityState) {
            case FINISHED:
                provider = advancedActivityService::getProcessDefIdsForAllFinishedActivities;
                break;
            case FAILED:
                provider = advancedActivityService::getProcessDefIdsForFailedFinishedActivities;
                break;
            case SUCCESSFUL:
                provider = advancedActivityService::getProcessDefIdsForSuccessfulFinishedActivities;
                break;
            case PROCESSING:
                provider = advancedActivityService::getProcessDefIdsForProcessingFinishedActivities;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
        }
        String userName = SessionUtils.getLoggedUserName();

        // Same transaction and translation steps as the open process-type endpoint; the result is
        // sorted by translated name, ignoring case.
        return transactionWrapper.doInHibernateTransaction((HibernateCallable<List<com.valdador.pwfl.web.dto.archive.ProcessTypeDto>>) session -> {
            List<String> processDefIds = provider.getProcessDefIds(userName);
            I18Nxpdl xpdlTranslator = new I18Nxpdl(request);
            return processTypeService.getProcessTypesForProcessDefIds(processDefIds).stream()
                    .map(processType -> {
                        String translatedName = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId()).forProcess(processType.getProcessDefId()).getKey());
                        String translatedDescription = xpdlTranslator.getString(XpdlKey.forPackage(processType.getPackageId()).forProcess(processType.getProcessDefId()).getKeyDesc());
                        return com.valdador.pwfl.web.dto.archive.ProcessTypeDto.builder()
                                .name(processType.getName())
                                .translatedName(translatedName)
                                .description(processType.getDescription())
                                .translatedDescription(translatedDescription)
                                .packageId(processType.getPackageId())
                                .processDefId(processType.getProcessDefId())
                                .abbreviation(processType.getTranslatedAbbreviation())
                                .color(processType.getIconColor())
                                .build();
                    })
                    .sorted((proc1, proc2) -> proc1.getTranslatedName().compareToIgnoreCase(proc2.getTranslatedName()))
                    .collect(Collectors.toList());
        });
    }

    // Caches the posted activities and returns the export URI carrying the cache id
    @ApiOperation(value = "", hidden = true)
    @PostMapping({"my/open/{state}/export/{extension}", "my/finished/{state}/export/{extension}"})
    @ResponseBody
    public URI exportOpenActivities(HttpServletRequest request, @RequestBody List<UserActivityDto> activities, @PathVariable String state, @PathVariable String extension) {
        // Stores the list without checking state or extension; both are checked only when the GET
        // that follows runs with the returned id.
        return getRedirectUri(request, activities);
    }

    /**
     * Writes the current user's open activities in the given state as a downloadable file, either
     * fetched fresh or taken from a list posted earlier.
     */
    @GetMapping("my/open/{state}/export/{extension}")
    @ResponseBody
    @ApiOperation(value = "Exporting list of finished tasks", notes = "Exports a list of finished activities for user with state")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    public void exportOpenActivitiesAssignedToUser(
            HttpServletResponse response,
            @ApiParam(value = "State of the tasks", required = true) @PathVariable
            String state,
            @ApiParam(value = "Extension", required = true) @PathVariable
            String extension,
            @ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty", required = true)
            @RequestParam(required = false, defaultValue = "")
            List<String> processDefinitionIds,
            @ApiParam(value = "Sort by", required = false, defaultValue = "activityDate") @RequestParam(required = false, defaultValue = "activityDate")
            String sortBy,
            @ApiParam(value = "Sort direction", required = false, defaultValue = "DESC") @RequestParam(required = false, defaultValue = "DESC")
            SortDirection sortDirection,
            @ApiParam(value = "UUID identificator for cached activities", required = false) @RequestParam(required = false)
            UUID id
    ) throws IOException {
        // The state is resolved even when an id is given, so a bad state still fails with a 400
        // before the cache is read.
        OpenUserActivityState activityState = Arrays
                .stream(OpenUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst().orElseThrow(IllegalArgumentException::new);
        ActivitiesProvider provider;
        switch (activityState) {
            case OPEN:
                provider = advancedActivityService::getOpenActivitiesAssignedToUser;
                break;
            case NEW:
                provider = advancedActivityService::getNewActivitiesAssignedToUser;
                break;
            case RUNNING:
                provider = advancedActivityService::getRunningActivitiesAssignedToUser;
                break;
            case WAITING_TO_START:
                provider = advancedActivityService::getWaitingToStartActivitiesAssignedToUser;
                break;
            case IN_SUBSTITUTION:
                provider = advancedActivityService::getActivitiesInSubstitutionAssignedToUser;
                break;
            case EXCEEDED_DEADLINE:
                provider = advancedActivityService::getOpenActivitiesWithExceededDeadlineAssignedToUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + activityState);
        }
        // Two sources: with no id every activity is fetched, while with an id the client's posted
        // list is exported as sent, ignoring the filters and sorting.
        List<UserActivityDto> activities;
        if (id == null) {
            String userName = SessionUtils.getLoggedUserName();
            Locale locale = LocaleContextHolder.getLocale();
            // Null start and limit ask the provider for every matching activity, not one page.
            CountedResult<UserActivity> countedResult = provider.getActivities(userName, processDefinitionIds, null, null, sortBy, sortDirection);
            activities = ThreadPoolExecutor.mapConcurrently(countedResult.getData(), userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale));
        } else {
            // Reading by id also removes the entry, so each id works for one download.
            activities = getCachedActivities(id);
        }
        // Column headers come from message keys; process fields are formatted by the mapper for
        // the target extension, and the date is formatted with a cloned date format, giving for
        // example 2024-01-05 14:30:00.
        List<ExportColumn> columns = Arrays.asList(
                create().name(messageHelper.getMessage("Nazwa_procesu")).data(activities).by(UserActivityDto::getProcessName).build(),
                create().name(messageHelper.getMessage("Opis_procesu")).data(activities).by(UserActivityDto::getProcessDescription).build(),
                create().name(messageHelper.getMessage("Zadanie")).data(activities).by(UserActivityDto::getActivityName).build(),
                create().name(messageHelper.getMessage("Pola_procesu")).data(activities).by(activity -> userActivityMapper.formatProcessFields(activity.getProcessFields(), extension)).build(),
                create().name(messageHelper.getMessage("Data_przyjscia")).data(activities).by(activity -> ((SimpleDateFormat) dateFormat.clone()).format(activity.getActivityDate())).build(),
                create().name(messageHelper.getMessage("Wykonawca")).data(activities).by(activity -> userActivityMapper.formatAssignees(activity.getAssignees())).build()
        );
        // The title also comes from a message key, so the export follows the user's language.
        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Twoje_zadania")).columns(columns).build();

        // The extension is upper-cased and matched to the enum: "xlsx" becomes XLSX, while an
        // unknown one makes valueOf throw IllegalArgumentException, so the handler answers with a
        // 400 before any bytes are written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        // The file name is always export followed by the enum's own extension, whatever case the
        // path used.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        // The model is streamed straight into the response output stream, so headers must be set
        // before this call.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Finished-activity export; it matches the open export except for its columns.
     */
    @GetMapping("my/finished/{state}/export/{extension}")
    @ResponseBody
    @ApiOperation(value = "Exporting list of finished tasks", notes = "Exports a list of finished activities for user with state")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 403, message = "Forbidden")
    })
    public void exportFinishedActivitiesAssignedToUser(
            HttpServletResponse response,
            @ApiParam(value = "State of the tasks", required = true) @PathVariable
            String state,
            @ApiParam(value = "Extension", required = true) @PathVariable
            String extension,
            @ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty", required = true)
            @RequestParam(required = false, defaultValue = "")
            List<String> processDefinitionIds,
            @ApiParam(value = "Sort by", required = false, defaultValue = "activityDate") @RequestParam(required = false, defaultValue = "activityDate")
            String sortBy,
            @ApiParam(value = "Sort direction", required = false, defaultValue = "DESC") @RequestParam(required = false, defaultValue = "DESC")
            SortDirection sortDirection,
            @ApiParam(value = "UUID identificator for cached activities", required = false) @RequestParam(required = false)
            UUID id
    ) throws IOException {
        // Finished states are resolved first, so an invalid state fails before cache or service
        // access.
        FinishedUserActivityState finishedActivityState = Arrays
                .stream(FinishedUserActivityState.values())
                .filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
                .findFirst().orElseThrow(IllegalArgumentException::new);
        ActivitiesProvider provider;
        switch (finishedActivityState) {
            case FINISHED:
                provider = advancedActivityService::getAllFinishedActivitiesForUser;
                break;
            case FAILED:
                provider = advancedActivityService::getFailedFinishedActivitiesForUser;
                break;
            case SUCCESSFUL:
                provider = advancedActivityService::getSuccessfulFinishedActivitiesForUser;
                break;
            case PROCESSING:
                provider = advancedActivityService::getProcessingFinishedActivitiesForUser;
                break;
            default:
                throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
        }
        List<UserActivityDto> activities;
        // As in the open export, a missing id means a full unpaged fetch for the session user.
        if (id == null) {
            String userName = SessionUtils.getLoggedUserName();
            Locale locale = LocaleContextHolder.getLocale();
            CountedResult<FinishedUserActivity> countedResult = provider.getActivities(userName, processDefinitionIds, null, null, sortBy, sortDirection);
            activities = ThreadPoolExecutor.mapConcurrently(countedResult.getData(), userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale));
        } else {
            activities = getCachedActivities(id);
        }
        // Finished exports add a status column whose text comes from a message key built from the
        // status enum name, and drop the assignee column.
        List<ExportColumn> columns = Arrays.asList(
                create().name(messageHelper.getMessage("Nazwa_procesu")).data(activities).by(UserActivityDto::getProcessName).build(),
                create().name(messageHelper.getMessage("Opis_procesu")).data(activities).by(UserActivityDto::getProcessDescription).build(),
                create().name(messageHelper.getMessage("Zadanie")).data(activities).by(UserActivityDto::getActivityName).build(),
                create().name(messageHelper.getMessage("Status_zadania")).data(activities).by(activity -> messageHelper.getMessage("UserActivityStatus_" + activity.getStatus().name())).build(),
                create().name(messageHelper.getMessage("Pola_procesu")).data(activities).by(activity -> userActivityMapper.formatProcessFields(activity.getProcessFields(), extension)).build(),
                create().name(messageHelper.getMessage("Data")).data(activities).by(activity -> ((SimpleDateFormat) dateFormat.clone()).format(activity.getActivityDate())).build()
        );
        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Twoje_zadania")).columns(columns).build();

        // Same extension handling as the open export: unknown values give a 400.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Replaces the session's sequential cache with a list of activity metadata sent by the client.
     */
    @ApiOperation(value = "", hidden = true)
    @ResponseBody
    @PutMapping("next/update")
    public RestResult updatePlusNextCache(HttpServletRequest request, @RequestBody List<ActivityMetaDto> activities) {
        try {
            // Uses the same session-keyed cache key as cacheSequentialActivities, so this
            // overwrites what the last list request stored.
            SequentialCacheKeyUserActivities sequentialCacheKeyId = new SequentialCacheKeyUserActivities(request.getSession(false).getId());
            // The old entry is dropped first, so an empty list leaves the session with no cached
            // sequence.
            if (sequentialActivityCache.isCached(sequentialCacheKeyId, USER_ACTIVITIES)) {
                sequentialActivityCache.invalidate(sequentialCacheKeyId, USER_ACTIVITIES);
            }
            if (!activities.isEmpty()) {
                // The list is stored whole, from 0 to its size, with no loader, so the cache
                // cannot fetch further ranges on its own for this entry.
                sequentialActivityCache.cacheResults(
                        sequentialCacheKeyId,
                        USER_ACTIVITIES,
                        null,
                        0,
                        activities.size(),
                        sequentialActivityUserActivitiesMapper.map(activities.stream()
                                .map(activity -> new UserActivitySequentialMeta(
                                        activity.getProcessId(),
                                        activity.getActivityId(),
                                        isActivityOpen(activity.getActivityState())
                                ))
                                .collect(Collectors.toList()))
                );
            }
            // Success is reported after invalidating and, when the list is not empty, caching.
            return new RestResult(true);
        } catch (Exception e) {
            // Any failure, including an unknown activity state string in isActivityOpen, is logged
            // and reported as false rather than rethrown.
            log.error("Wystapił błąd podczas wczytawania danych dla wtyczki PlusNext", e);
            return new RestResult(false);
        }
    }

    /**
     * Stores the posted list under a new UUID and builds the GET URI for the same path with that
     * id appended.
     */
    private URI getRedirectUri(HttpServletRequest request, List<UserActivityDto> activities) {
       UUID id = exportCache.putDto(activities);
       // getRequestURI gives the path of the POST, which matches the GET export mapping, so the
       // client can call the returned URI directly.
       URI redirectUri = URI.create(request.getRequestURI());
       // The id is added as the first or an extra query parameter depending on whether the parsed
       // URI already has a query: /activities/advanced/my/open/new/export/xlsx becomes that path
       // plus ?id= and the UUID.
       if (redirectUri.getQuery() != null) {
           redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
       } else {
           redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
       }
       return redirectUri;
    }

    /**
     * Returns the list posted under this id and removes it from the cache.
     */
    private List<UserActivityDto> getCachedActivities(UUID id) {
        // orElseThrow throws NoSuchElementException when the id is unknown, already used or
        // expired; that is not an IllegalArgumentException, so the local handler does not turn it
        // into a 400.
        List<UserActivityDto> activitiesToExport = exportCache.getDtoList(id, UserActivityDto.class).orElseThrow();
        // Invalidated after a successful read, so a second download with the same id fails.
        exportCache.invalidate(id);
        return activitiesToExport;
    }

    /**
     * Maps a status string to open or not open for the sequential cache.
     */
    private boolean isActivityOpen(String status) {
        // valueOf needs the exact constant name and throws IllegalArgumentException for anything
        // else, including a different case.
        UserActivityStatus userActivityStatus = UserActivityStatus.valueOf(status);
        // Only the not-started and running open statuses count as open; every other status gives
        // false.
        return userActivityStatus == UserActivityStatus.OPEN_NOT_STARTED
                || userActivityStatus == UserActivityStatus.OPEN_RUNNING;
    }

    /**
     * Refreshes the session's sequential cache after a list request; the page data goes in as the
     * first entries and the loader can fetch more.
     */
    private void cacheSequentialActivities(CountedResult<UserActivityDto> results, Integer start,
                                           Integer limit, String sessionId,
                                           SequentialActivityProvider provider, boolean isOpen) {
        SequentialCacheKeyUserActivities sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);
        // The previous entry is always dropped, so a new list request replaces any earlier
        // sequence even when nothing new is cached.
        if (sequentialActivityCache.isCached(sequentialCacheKeyId, USER_ACTIVITIES)) {
            sequentialActivityCache.invalidate(sequentialCacheKeyId, USER_ACTIVITIES);
        }
        // Only lists with more than 1000 matches in total are cached: a total of 1000 leaves the
        // session with no entry, 1001 stores this page with its loader.
        if (results.getTotal() > 1000) {
            // start and limit are stored as given, possibly null, to tell the cache which range
            // the initial entries cover.
            sequentialActivityCache.cacheResults(
                    sequentialCacheKeyId,
                    USER_ACTIVITIES,
                    provider,
                    start,
                    limit,
                    sequentialActivityUserActivitiesMapper.map(results.getData().stream()
                            .map(activity -> new UserActivitySequentialMeta(
                                    activity.getProcessId(),
                                    activity.getActivityId(),
                                    isOpen)
                            )
                            .collect(Collectors.toList()))
            );
        }
    }

    /**
     * Builds the audit parameters for open-list reads; Guava's ImmutableMap.of rejects null
     * values, so each argument must be non-null, which the request defaults provide for the list
     * and the sorting.
     */
    private ImmutableMap<String, Object> getOpenActivitiesAuditParams(OpenUserActivityState activityState, List<String> processDefinitionIds, String sortBy, SortDirection sortDirection) {
        return ImmutableMap.of(
                "state", activityState.name(),
                "processDefinitionIds", processDefinitionIds,
                "sortBy", sortBy,
                "sortDirection", sortDirection
        );
    }

    /**
     * Same parameters as the open variant but with a finished state; it returns the plain Map
     * type.
     */
    private Map<String, Object> getFinishedActivitiesAuditParams(FinishedUserActivityState finishedActivityState, List<String> processDefinitionIds, String sortBy, SortDirection sortDirection) {
        return ImmutableMap.of(
                "state", finishedActivityState.name(),
                "processDefinitionIds", processDefinitionIds,
                "sortBy", sortBy,
                "sortDirection", sortDirection
        );
    }

    /**
     * Applies to this controller's handlers: each IllegalArgumentException, such as an unknown
     * state or extension, becomes a 400 with a failed RestResult carrying the message.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleIllegalArgumentException(Exception e) {
        // Logged at info level because these errors come from bad client input; the message is
        // null for the state lookups, which throw without one.
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    /**
     * Method-reference target for the open-activity process id lookups, taking only the user name.
     */
    @FunctionalInterface
    interface ActivitiesProcessDefIdsProvider {
        List<String> getProcessDefIds(String userName);
    }

    /**
     * Same shape as the open lookup, kept as its own type for the finished-activity process id
     * lookups.
     */
    @FunctionalInterface
    interface FinishedActivitiesProcessDefIdsProvider {
        List<String> getProcessDefIds(String userName);
    }

}
