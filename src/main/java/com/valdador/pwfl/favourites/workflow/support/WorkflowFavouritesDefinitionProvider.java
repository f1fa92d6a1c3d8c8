/*
 * Builds the entries of a favourites menu tree for the workflow area: tasks, processes, archive
 * with document classes and links, reports, saved views, dynamic views, dashboards and calendar
 * tabs. Top-level entries are plain Definitions with a type string and an order. Children are
 * NestedDefinitions naming their parent's type and their own type, so the tree is joined only
 * through matching type strings. Several getters first check a partial right through UserHelper
 * and return null when it is missing. List getters load per-user data from the injected services,
 * sort it, and use each item's sorted index as its order. All labels come from the MessageSource
 * in the current request locale.
 */
package com.valdador.pwfl.favourites.workflow.support;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.CoreTools;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.LinkDto;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.dashboard.internal.ProcessDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.support.DashboardMapper;
import com.valdador.pwfl.dashboard.persistence.DashboardFinder;
import com.valdador.pwfl.favourites.support.UserHelper;
import com.valdador.pwfl.favourites.util.ProcessUtils;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.NestedDefinition;
import com.valdador.pwfl.favourites.view.Parameter;
import com.valdador.pwfl.favourites.workflow.CalendarFavouritesRenderer;
import com.valdador.pwfl.favourites.workflow.WorkflowFavouritesHandler.WorkflowFavouriteType;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.search.dynamic.DynamicViewService;
import com.valdador.pwfl.search.dynamic.dto.DynamicViewDto;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.workflow.activity.FinishedUserActivityState;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class WorkflowFavouritesDefinitionProvider {

    /**
     * Orders of the top-level entries built in this class; they are passed to the Definition
     * constructor or to setOrder.
     */
    public static final int TASK_FAV_ORDER = 10;
    public static final int PROCESSES_FAV_ORDER = 20;
    public static final int ARCHIVE_FAV_ORDER = 30;

    /**
     * Orders of further entries. DOCCLASSES and LINKS are applied to NestedDefinitions under
     * ARCHIVE. REPORTS, MYVIEWS, DASHBOARDS, DYNAMIC_VIEWS and CALENDAR are applied to top-level
     * Definitions.
     */
    public static final int DOCCLASSES_FAV_ORDER = 10;
    public static final int REPORTS_FAV_ORDER = 30;
    public static final int LINKS_FAV_ORDER = 20;
    public static final int MYVIEWS_FAV_ORDER = 40;
    public static final int DASHBOARDS_FAV_ORDER = 50;
    public static final int DYNAMIC_VIEWS_FAV_ORDER = 60;
    public static final int CALENDAR_FAV_ORDER = 70;

    /**
     * The injected collaborators. UserHelper supplies the current user and the right checks. The
     * other services supply the per-user data listed in the menu.
     */
    private final MessageSource messageSource;
    private final ProcessService processService;
    private final UserHelper userHelper;
    private final ViewService viewService;
    private final DynamicViewService dynamicViewService;
    private final SystemDashboardService systemDashboardService;
    private final DashboardFinder dashboardFinder;
    private final DashboardMapper dashboardMapper;
    private final DocumentClassService documentClassService;
    private final ReportService reportService;
    private final LinkService linkService;

    /**
     * Returns null rather than an empty entry when the user lacks the tasks right, so callers must
     * check for null before using the result.
     */
    public Definition getTasksDefinition() {
        if (!userHelper.hasPartialRight(RightTreeBuilder.builder().system().workflow().tasks().build())) {
            return null;
        }
        return createTasksDefinition();
    }

    /**
     * Builds one TASK child under TASKS for each open state, then one for each finished state, in
     * enum declaration order. The state value becomes both the hidden parameter and part of the
     * message keys: a state value "s" reads "fav.task.s.name", "fav.task.s.desc" and
     * "fav.task.s.type". No order is set on these children. Returns null under the same right
     * check as getTasksDefinition.
     */
    public List<Definition> getTaskDefinition() {
        if (!userHelper.hasPartialRight(RightTreeBuilder.builder().system().workflow().tasks().build())) {
            return null;
        }
        List<Definition> definitions = new ArrayList<>();
        Arrays.stream(OpenUserActivityState.values()).forEach(
                userActivityState -> definitions.add(createTaskNestedDefinitionForUserActivityState(userActivityState.getValue())));
        Arrays.stream(FinishedUserActivityState.values()).forEach(
                userActivityState -> definitions.add(createTaskNestedDefinitionForUserActivityState(userActivityState.getValue())));
        return definitions;
    }


    /**
     * The right checked here is process creation, not the plain processes right, so a user who can
     * only view processes gets null.
     */
    public Definition getProcessesDefinition() {
        if (!userHelper.hasPartialRight(RightTreeBuilder.builder().system().workflow().processes().create().build())) {
            return null;
        }
        return createDefinition(WorkflowFavouriteType.PROCESSES, PROCESSES_FAV_ORDER, true);
    }

    /**
     * No top-level right check is done here; each process is checked against its own create right,
     * with the process definition id appended through custom(). The order is the index in the
     * name-sorted list, counted before the right filter, so skipped processes leave gaps. For
     * example, with sorted A, B, C and no right on B, the entries get orders 0 and 2.
     */
    public List<Definition> getProcessDefinitions() {
        List<Definition> definitions = new ArrayList<>();
        List<ProcessType> processes = this.processService.getAllProcessTypes(false);
        sortProcesses(processes);
        // One translator is built per call for the current locale and reused for every process in
        // the loop.
        I18Nxpdl xpdlTransaltor = new I18Nxpdl(LocaleContextHolder.getLocale());
        for (int i = 0; i < processes.size(); i++) {
            ProcessType processType = processes.get(i);
            String processCreateRightLevel = RightTreeBuilder.builder()
                    .system().workflow().processes().create()
                    .custom(processType.getProcessDefId())
                    .build();
            if (userHelper.hasPartialRight(processCreateRightLevel)) {
                NestedDefinition processDefinition = new NestedDefinition(WorkflowFavouriteType.PROCESSES.getType(),
                        WorkflowFavouriteType.PROCESS.getType());
                processDefinition.setOrder(i);
                processDefinition.setParameter(Parameter.nonRenderable(processType.getProcessDefId()));
                // The name keeps the untranslated process name from ProcessUtils. The display name
                // and the description use the XPDL translation looked up by package and process
                // id.
                String name = ProcessUtils.getOriginalProcessName(
                        processType.getProcessDefId(),
                        processType.getPackageId()
                );
                String translationKey = XpdlKey.forPackage(processType.getPackageId())
                        .forProcess(processType.getProcessDefId())
                        .getKey();
                // getStringSilent is used here, so a missing key does not stop the loop.
                String translatedName = xpdlTransaltor.getStringSilent(translationKey);
                processDefinition.setName(name);
                processDefinition.setDisplayName(translatedName);
                processDefinition.setDescription(
                        message("fav.process.desc", translatedName)
                );
                processDefinition.setTypeDescription(
                        message("fav.process.type")
                );
                definitions.add(processDefinition);
            }
        }
        return definitions;
    }

    /**
     * ARCHIVE is a top-level, non-countable entry whose labels come from applyMessages.
     */
    public Definition getArchiveDefinition() {
        if (!userHelper.hasPartialRight(RightTreeBuilder.builder().system().archive().build())) {
            return null;
        }
        return createDefinition(WorkflowFavouriteType.ARCHIVE, ARCHIVE_FAV_ORDER, false);
    }

    /**
     * Document classes hang under ARCHIVE with order 10, so they sort before links, which use
     * order 20.
     */
    public Definition getDocClassesDefinition() {
        if (!userHelper.hasPartialRight(RightTreeBuilder.builder().system().archive().docClasses().build())) {
            return null;
        }
        return createNestedDefinition(
                WorkflowFavouriteType.ARCHIVE,
                WorkflowFavouriteType.DOCCLASSES,
                DOCCLASSES_FAV_ORDER,
                false
        );
    }

    public Definition getLinksDefinition() {
        if (!userHelper.hasPartialRight(RightTreeBuilder.builder().system().archive().links().build())) {
            return null;
        }
        return createNestedDefinition(
                WorkflowFavouriteType.ARCHIVE,
                WorkflowFavouriteType.LINKS,
                LINKS_FAV_ORDER,
                false
        );
    }

    /**
     * The reports entry is hidden only when all three conditions hold: no reports right, no
     * private reports and no public reports. Because && short-circuits, the two report queries run
     * only for users without the right.
     */
    public Definition getReportsDefinition() {
        if (!userHelper.hasPartialRight(RightTreeBuilder.builder().system().reports().build())
                && this.reportService.getReports(userHelper.getUser().getUserName(), "private").isEmpty()
                && this.reportService.getReports(userHelper.getUser().getUserName(), "public").isEmpty()) {
            return null;
        }
        return createDefinition(WorkflowFavouriteType.REPORTS, REPORTS_FAV_ORDER, true);
    }


    /**
     * Has no right check. The list always starts with the countable top-level MYVIEWS entry,
     * followed by one MYVIEW child per distinct saved view.
     */
    public List<Definition> getMyViewsDefinition() {
        List<Definition> definitions = new ArrayList<>();
        Definition viewsLink = createDefinition(WorkflowFavouriteType.MYVIEWS, MYVIEWS_FAV_ORDER, true);
        definitions.add(viewsLink);

        User user = userHelper.getUser();
        List<UserSearchViewTable> privateViews =
                CoreTools.getAllUserSearchViewsForUserWithType(user.getUserName(), "private");
        List<UserSearchViewTable> publicViews =
                CoreTools.getAllUserSearchViewsForUserWithType(user.getUserName(), "public");

        // Private views are added before public ones. When the same id appears in both, the filter
        // below keeps the private copy.
        List<UserSearchViewTable> allViews = new ArrayList<>();
        allViews.addAll(privateViews);
        allViews.addAll(publicViews);

        // HashSet.add returns false for an id already seen, so the stateful filter drops every
        // later duplicate while keeping the stream's order.
        Set<Long> uniqueIds = new HashSet<>();
        List<UserSearchViewTable> filteredList = allViews.stream()
                .filter(userSearchViewTable -> uniqueIds.add(userSearchViewTable.getId()))
                .collect(Collectors.toList());

        // No order is set on the view children, so their order is whatever NestedDefinition starts
        // with.
        for (UserSearchViewTable viewTable : filteredList) {
            definitions.add(createViewDefinition(viewTable));
        }
        return definitions;
    }

    /**
     * Builds a top-level entry and then derives all four labels from its type string through
     * applyMessages.
     */
    private Definition createDefinition(WorkflowFavouriteType type, int order, boolean countable) {
        Definition definition = new Definition(type.getType(), order);
        definition.setCountable(countable);
        applyMessages(definition);
        return definition;
    }

    /**
     * Builds the nested counterpart of createDefinition. Message keys come from the type of the
     * built definition; whether that is the parent or the child type depends on NestedDefinition,
     * which is not shown here.
     */
    private NestedDefinition createNestedDefinition(WorkflowFavouriteType type, WorkflowFavouriteType nestedType,
                                                    int order, boolean countable) {
        NestedDefinition definition = new NestedDefinition(type.getType(), nestedType.getType());
        definition.setOrder(order);
        definition.setCountable(countable);
        applyMessages(definition);
        return definition;
    }

    /**
     * For a type string t, reads the keys "fav.t.name", "fav.t.desc" and "fav.t.type". Name and
     * display name are both taken from the same ".name" key.
     */
    private void applyMessages(Definition definition) {
        definition.setName(message("fav." + definition.getType() + ".name"));
        definition.setDisplayName(message("fav." + definition.getType() + ".name"));
        definition.setDescription(message("fav." + definition.getType() + ".desc"));
        definition.setTypeDescription(message("fav." + definition.getType() + ".type"));
    }

    /**
     * Uses the fixed "fav.task" key prefix instead of applyMessages, so its labels do not depend
     * on the TASKS type string.
     */
    private Definition createTasksDefinition() {
        Definition definition = new Definition(WorkflowFavouriteType.TASKS.getType(), TASK_FAV_ORDER);
        definition.setName(message("fav.task.name"));
        definition.setDisplayName(message("fav.task.name"));
        definition.setDescription(message("fav.task.desc"));
        definition.setTypeDescription(message("fav.task.type"));
        definition.setCountable(true);
        return definition;
    }

    /**
     * Declared as Definition but built as a NestedDefinition with TASKS as parent and TASK as
     * child type.
     */
    private Definition createTaskNestedDefinitionForUserActivityState(String activityStateValue) {
        Definition definition = new NestedDefinition(WorkflowFavouriteType.TASKS.getType(), WorkflowFavouriteType.TASK.getType());
        definition.setParameter(Parameter.nonRenderable(activityStateValue));
        definition.setName(message("fav.task." + activityStateValue + ".name"));
        definition.setDisplayName(message("fav.task." + activityStateValue + ".name"));
        definition.setDescription(message("fav.task." + activityStateValue + ".desc"));
        definition.setTypeDescription(message("fav.task." + activityStateValue + ".type"));
        definition.setCountable(true);
        return definition;
    }

    /**
     * Keeps the stored view name as the name and the translation as the display name. The view id,
     * turned into a string, is the hidden parameter that identifies the view.
     */
    private NestedDefinition createViewDefinition(UserSearchViewTable viewTable) {
        NestedDefinition nestedDefinition =
                new NestedDefinition(WorkflowFavouriteType.MYVIEWS.getType(), WorkflowFavouriteType.MYVIEW.getType());
        String translatedName = viewService.getViewTranslation(viewTable.getId(), TranslatedFieldType.NAME);
        nestedDefinition.setName(viewTable.getViewName());
        nestedDefinition.setDisplayName(translatedName);
        nestedDefinition.setDescription(
                message("fav.myview.desc", translatedName)
        );
        nestedDefinition.setTypeDescription(
                message("fav.myview.type")
        );
        nestedDefinition.setParameter(Parameter.nonRenderable(viewTable.getId().toString()));
        nestedDefinition.setCountable(true);
        return nestedDefinition;
    }

    /**
     * Creates a top-level definition to be rendered as a folder containing definitions of dynamic views.
     * Child nodes are created by {@link WorkflowFavouritesDefinitionProvider#getDynamicViewsProcessDefinitions()} method.
     *
     * @return dynamic views top-level definition. Since the object returned by this method is just a folder,
     * the information returned by {@link Definition#isSupported()} method is false.
     */
    public Definition getDynamicViewsDefinition() {
        // The type literal "DYNAMIC_VIEWS" must match the parent type used for the per-process
        // folders in getDynamicViewsProcessDefinitions, or those folders lose their link to this
        // entry.
        Definition definition = new Definition("DYNAMIC_VIEWS", DYNAMIC_VIEWS_FAV_ORDER);
        definition.setName(message("fav.dynamicviews.name"));
        definition.setDisplayName(message("fav.dynamicviews.name"));
        definition.setSupported(false);
        return definition;
    }

    /**
     * Creates definitions for the tree structure of dynamic views, that is each process type with defined
     * dynamic view row will be represented by a separate folder.
     *
     * @return list of definitions of process-rooted dynamic views.
     */
    public List<Definition> getDynamicViewsProcessDefinitions() {
        User user = userHelper.getUser();
        // Groups the user's dynamic views by process type. The process types then become the
        // folders and the views become their children.
        Map<ProcessType, List<DynamicViewDto>> dynamicViewsMap = dynamicViewService.getDynamicViewsForUser(user)
                .stream()
                .collect(Collectors.groupingBy(DynamicViewDto::getProcessType));

        // The keys are copied into a new list because sortProcesses sorts in place.
        List<ProcessType> processes = dynamicViewsMap.keySet()
                .stream()
                .collect(Collectors.toList());
        sortProcesses(processes);

        List<Definition> definitions = new ArrayList<>();
        I18Nxpdl xpdlTransaltor = new I18Nxpdl(LocaleContextHolder.getLocale());
        for (int i = 0; i < processes.size(); i++) {
            ProcessType processType = processes.get(i);
            String translationKey = XpdlKey.forPackage(processType.getPackageId())
                    .forProcess(processType.getProcessDefId())
                    .getKey();
            String translatedName = xpdlTransaltor.getStringSilent(translationKey);

            // The folder type is built from the process definition id, so process "P1" yields
            // "DYNAMIC_VIEW_P1". The folder's children name that same string as their parent type.
            String workflowType = "DYNAMIC_VIEW_" + processType.getProcessDefId();
            NestedDefinition parentDefinition = new NestedDefinition("DYNAMIC_VIEWS", workflowType);
            // The folder's name is the raw process name, while its display name is the XPDL
            // translation.
            parentDefinition.setName(processType.getName());
            parentDefinition.setDisplayName(translatedName);
            parentDefinition.setOrder(i);
            parentDefinition.setSupported(false);

            // groupingBy keeps the views in the order the service returned them, and that order
            // becomes each child's order j within its folder.
            List<DynamicViewDto> dynamicViewDtos = dynamicViewsMap.get(processType);
            for (int j = 0; j < dynamicViewDtos.size(); j++) {
                DynamicViewDto dynamicViewDto = dynamicViewDtos.get(j);
                NestedDefinition childDefinition =
                        new NestedDefinition(workflowType, WorkflowFavouriteType.DYNAMIC_VIEW.getType());
                childDefinition.setParameter(Parameter.nonRenderable(dynamicViewDto.getViewId()));
                childDefinition.setName(dynamicViewDto.getViewName());
                childDefinition.setDisplayName(dynamicViewDto.getViewName());
                childDefinition.setDescription(message("fav.dynamicview.desc", dynamicViewDto.getViewName()));
                childDefinition.setTypeDescription(message("fav.dynamicview.type"));
                childDefinition.setCountable(true);
                childDefinition.setOrder(j);
                definitions.add(childDefinition);
            }
            // The folder is appended after its children, so in the returned list each process
            // contributes its views first and then its own folder entry.
            definitions.add(parentDefinition);
        }
        return definitions;
    }

    /**
     * Returns the unsupported DASHBOARDS root first, then the system, process and user groups in
     * that order. Each group may add an intermediate folder under the root.
     */
    public List<Definition> getDashboardDefinitions() {
        List<Definition> definitions = new ArrayList<>();

        Definition definition = new Definition("DASHBOARDS", DASHBOARDS_FAV_ORDER);
        definition.setName(message("fav.dashboards.name"));
        definition.setDisplayName(message("fav.dashboards.name"));
        definition.setSupported(false);
        definitions.add(definition);

        User user = userHelper.getUser();
        // The system and process groups each call getSystemDashboardsForUser and keep the
        // complementary halves of the same result, split on whether a dashboard is a
        // ProcessDashboard.
        List<NestedDefinition> systemDashboardsDefinitions = getSystemDashboardsDefinitions(user, definition);
        List<NestedDefinition> processDashboardsDefinitions = getProcessDashboardsDefinitions(user, definition);
        List<NestedDefinition> userDashboardsDefinitions = getUserDashboardsDefinitions(user, definition);

        definitions.addAll(systemDashboardsDefinitions);
        definitions.addAll(processDashboardsDefinitions);
        definitions.addAll(userDashboardsDefinitions);

        return definitions;
    }

    /**
     * Dashboards from the system service that are not ProcessDashboards go under a
     * "DASHBOARDS_SYSTEM" folder when there are two or more. With zero or one, no folder is made
     * and a lone dashboard attaches straight to the root. For example, 3 dashboards give one
     * folder plus 3 children with parent type "DASHBOARDS_SYSTEM"; 1 dashboard gives a single
     * child with parent type "DASHBOARDS".
     */
    private List<NestedDefinition> getSystemDashboardsDefinitions(User user, Definition dashboardsParentDefinition) {
        List<NestedDefinition> nestedDefinitions = new ArrayList<>();

        List<SystemDashboard> systemDashboards = systemDashboardService.getSystemDashboardsForUser(user)
                .stream()
                .filter(dashboard -> !(dashboard instanceof ProcessDashboard))
                .collect(Collectors.toList());

        Definition parentDefinition;
        if (systemDashboards.size() > 1) {
            parentDefinition = new NestedDefinition(
                    dashboardsParentDefinition.getType(),
                    String.format("%s_%s", dashboardsParentDefinition.getType(), "SYSTEM")
            );
            parentDefinition.setName(message("fav.dashboards.system.name"));
            parentDefinition.setDisplayName(message("fav.dashboards.system.name"));
            parentDefinition.setSupported(false);
            // The cast holds because, in this branch, parentDefinition was just built as a
            // NestedDefinition.
            nestedDefinitions.add((NestedDefinition) parentDefinition);
        } else {
            parentDefinition = dashboardsParentDefinition;
        }

        for (int i = 0; i < systemDashboards.size(); i++) {
            DashboardDto systemDashboard = dashboardMapper.fromDashboard(systemDashboards.get(i));
            NestedDefinition childDefinition =
                    new NestedDefinition(parentDefinition.getType(), WorkflowFavouriteType.DASHBOARD.getType());
            // The parameter packs the dashboard id and a flag separated by ';'. System and process
            // dashboards from the system service carry true, and user dashboards carry false, so
            // id 42 here becomes "42;true".
            childDefinition.setParameter(Parameter.nonRenderable(String.format("%s;%s", systemDashboard.getId(), true)));
            childDefinition.setName(systemDashboard.getTranslatedName());
            childDefinition.setDisplayName(systemDashboard.getTranslatedName());
            childDefinition.setDescription(message("fav.dashboard.desc", systemDashboard.getTranslatedName()));
            childDefinition.setTypeDescription(message("fav.dashboard.type"));
            childDefinition.setCountable(false);
            childDefinition.setOrder(i);
            nestedDefinitions.add(childDefinition);
        }

        return nestedDefinitions;
    }

    /**
     * Same folder rule as the system group, using "DASHBOARDS_PROCESS" and keeping only the
     * ProcessDashboards.
     */
    private List<NestedDefinition> getProcessDashboardsDefinitions(User user, Definition dashboardsParentDefinition) {
        List<NestedDefinition> nestedDefinitions = new ArrayList<>();

        List<SystemDashboard> processDashboards = systemDashboardService.getSystemDashboardsForUser(user)
                .stream()
                .filter(dashboard -> dashboard instanceof ProcessDashboard)
                .collect(Collectors.toList());

        Definition parentDefinition;
        if (processDashboards.size() > 1) {
            parentDefinition = new NestedDefinition(
                    dashboardsParentDefinition.getType(),
                    String.format("%s_%s", dashboardsParentDefinition.getType(), "PROCESS")
            );
            parentDefinition.setName(message("fav.dashboards.process.name"));
            parentDefinition.setDisplayName(message("fav.dashboards.process.name"));
            parentDefinition.setSupported(false);
            nestedDefinitions.add((NestedDefinition) parentDefinition);
        } else {
            parentDefinition = dashboardsParentDefinition;
        }

        for (int i = 0; i < processDashboards.size(); i++) {
            DashboardDto processDashboard = dashboardMapper.fromDashboard(processDashboards.get(i));
            NestedDefinition childDefinition =
                    new NestedDefinition(parentDefinition.getType(), WorkflowFavouriteType.DASHBOARD.getType());
            childDefinition.setParameter(Parameter.nonRenderable(String.format("%s;%s", processDashboard.getId(), true)));
            childDefinition.setName(processDashboard.getTranslatedName());
            childDefinition.setDisplayName(processDashboard.getTranslatedName());
            childDefinition.setDescription(message("fav.dashboard.desc", processDashboard.getTranslatedName()));
            childDefinition.setTypeDescription(message("fav.dashboard.type"));
            childDefinition.setCountable(false);
            childDefinition.setOrder(i);
            nestedDefinitions.add(childDefinition);
        }

        return nestedDefinitions;
    }

    /**
     * Same folder rule as the system group, using "DASHBOARDS_USER". Dashboards come from
     * DashboardFinder rather than the system service, and their parameter flag is false.
     */
    private List<NestedDefinition> getUserDashboardsDefinitions(User user, Definition dashboardsParentDefinition) {
        List<NestedDefinition> nestedDefinitions = new ArrayList<>();

        List<UserDashboard> userDashboards = dashboardFinder.findAvailableTo(user).getData();

        Definition parentDefinition;
        if (userDashboards.size() > 1) {
            parentDefinition = new NestedDefinition(
                    dashboardsParentDefinition.getType(),
                    String.format("%s_%s", dashboardsParentDefinition.getType(), "USER")
            );
            parentDefinition.setName(message("fav.dashboards.user.name"));
            parentDefinition.setDisplayName(message("fav.dashboards.user.name"));
            parentDefinition.setSupported(false);
            nestedDefinitions.add((NestedDefinition) parentDefinition);
        } else {
            parentDefinition = dashboardsParentDefinition;
        }

        for (int i = 0; i < userDashboards.size(); i++) {
            DashboardDto userDashboard = dashboardMapper.fromDashboard(userDashboards.get(i));
            NestedDefinition childDefinition =
                    new NestedDefinition(parentDefinition.getType(), WorkflowFavouriteType.DASHBOARD.getType());
            // The false flag marks these ids as user dashboards, so "7;false" names user dashboard
            // 7 rather than a system one.
            childDefinition.setParameter(Parameter.nonRenderable(String.format("%s;%s", userDashboard.getId(), false)));
            childDefinition.setName(userDashboard.getTranslatedName());
            childDefinition.setDisplayName(userDashboard.getTranslatedName());
            childDefinition.setDescription(message("fav.dashboard.desc", userDashboard.getTranslatedName()));
            childDefinition.setTypeDescription(message("fav.dashboard.type"));
            childDefinition.setCountable(false);
            childDefinition.setOrder(i);
            nestedDefinitions.add(childDefinition);
        }

        return nestedDefinitions;
    }

    /**
     * Links are sorted by translated name in natural, case-sensitive String order. Each link
     * becomes a DOCUMENT_SET child of LINKS, and its sorted index is its order.
     */
    public List<Definition> getLinkDefinitions() {

        // Stream.toList returns an unmodifiable list, which here is only read.
        List<LinkDto> links = linkService.getLinks(this.userHelper.getUser().getUserName())
                .stream()
                .map(LinkDto::fromEntity)
                .sorted(Comparator.comparing(LinkDto::getTranslatedName))
                .toList();

        List<Definition> nestedDefinitions = new ArrayList<>();

        for (int i = 0; i < links.size(); i++) {
            LinkDto link = links.get(i);
            NestedDefinition nestedDefinition =
                    new NestedDefinition(WorkflowFavouriteType.LINKS.getType(), WorkflowFavouriteType.DOCUMENT_SET.getType());
            nestedDefinition.setParameter(Parameter.nonRenderable(link.getId().toString()));
            nestedDefinition.setName(link.getTranslatedName());
            nestedDefinition.setDisplayName(link.getTranslatedName());
            nestedDefinition.setDescription(
                    message("fav.document.set.desc", link.getTranslatedName())
            );
            nestedDefinition.setTypeDescription(
                    message("fav.document.set.type")
            );
            nestedDefinition.setOrder(i);
            nestedDefinitions.add(nestedDefinition);
        }
        return nestedDefinitions;
    }

    /**
     * Each document class's translated name is fetched and written onto the returned DocumentClass
     * object before sorting. The sort then uses that name case-insensitively, unlike the
     * case-sensitive sort used for links and reports.
     */
    public List<Definition> getDocClassDefinitions() {
        User user = userHelper.getUser();
        List<DocumentClass> documentClasses =
                this.documentClassService.getDocumentClassesForUser(user.getUserName(), false)
                        .stream()
                        .map(documentClass -> {
                            documentClass.setTranslatedName(documentClassService.getDocumentClassTranslation(
                                    documentClass.getId(), TranslatedFieldType.NAME));
                            return documentClass;
                        })
                        .sorted(Comparator.comparing(
                                DocumentClass::getTranslatedName, String.CASE_INSENSITIVE_ORDER)
                        ).toList();

        List<Definition> nestedDefinitions = new ArrayList<>();

        for (int i = 0; i < documentClasses.size(); i++) {
            DocumentClass documentClass = documentClasses.get(i);
            NestedDefinition nestedDefinition =
                    new NestedDefinition(WorkflowFavouriteType.DOCCLASSES.getType(), WorkflowFavouriteType.DOCCLASS.getType());
            nestedDefinition.setParameter(Parameter.nonRenderable(documentClass.getId().toString()));
            nestedDefinition.setName(documentClass.getTranslatedName());
            nestedDefinition.setDisplayName(documentClass.getTranslatedName());
            nestedDefinition.setDescription(
                    message("fav.docclass.desc", documentClass.getTranslatedName())
            );
            nestedDefinition.setTypeDescription(
                    message("fav.docclass.type")
            );
            nestedDefinition.setOrder(i);
            nestedDefinitions.add(nestedDefinition);
        }
        return nestedDefinitions;
    }

    public List<Definition> getReportDefinitions() {
        User user = this.userHelper.getUser();
        // Private and public reports are merged into a HashSet, so duplicates are judged by
        // ReportsTableWrapper's equals and hashCode. The set's iteration order does not matter
        // because the stream is sorted afterwards.
        Set<ReportsTableWrapper> reports = new HashSet<>();
        reports.addAll(this.reportService.getReports(user.getUserName(), "private"));
        reports.addAll(this.reportService.getReports(user.getUserName(), "public"));
        // Each report is paired with its translated name once, so the sort and the loop below do
        // not fetch the translation again.
        List<ReportWithTranslation> reportWithTranslations = reports
                .stream()
                .map(report -> new ReportWithTranslation(
                        report,
                        reportService.getReportTranslation(report.getId(), TranslatedFieldType.NAME)
                ))
                .sorted(Comparator.comparing(ReportWithTranslation::getTranslatedName))
                .toList();

        List<Definition> nestedDefinitions = new ArrayList<>();

        for (int i = 0; i < reportWithTranslations.size(); i++) {
            ReportWithTranslation reportWithTranslation = reportWithTranslations.get(i);
            NestedDefinition nestedDefinition =
                    new NestedDefinition(WorkflowFavouriteType.REPORTS.getType(), WorkflowFavouriteType.REPORT.getType());
            nestedDefinition.setParameter(Parameter.nonRenderable(reportWithTranslation.getReport().getId().toString()));
            nestedDefinition.setName(reportWithTranslation.getTranslatedName());
            nestedDefinition.setDisplayName(reportWithTranslation.getTranslatedName());
            nestedDefinition.setDescription(
                    message("fav.report.desc", reportWithTranslation.getTranslatedName())
            );
            nestedDefinition.setTypeDescription(
                    message("fav.report.type")
            );
            nestedDefinition.setOrder(i);
            nestedDefinitions.add(nestedDefinition);
        }
        return nestedDefinitions;
    }

    /**
     * Creates definitions for the tree structure of calendars, that is you can specify separate favourites
     * for "Calendars" and "Resource Calendar" tabs.
     *
     * @return returns list of definitions for both calendar tabs, or null if user shouldn't see Calendar menu item.
     */
    public List<Definition> getCalendarDefinitions() {
        if (!shouldProvideCalendarDefinitions()) {
            return null;
        }

        List<Definition> definitions = new ArrayList<>();

        // The CALENDAR root is unsupported and acts only as a folder for the two tab entries that
        // follow.
        Definition definition = new Definition(WorkflowFavouriteType.CALENDAR.getType(), CALENDAR_FAV_ORDER);
        definition.setName(message("fav.calendar.name"));
        definition.setDisplayName(message("fav.calendar.name"));
        definition.setSupported(false);
        definitions.add(definition);

        // Both tabs share the CALENDAR_TAB type and differ only in their hidden parameter, which
        // is the CalendarTab enum constant's name.
        NestedDefinition calendarsTabDefinition =
                new NestedDefinition(WorkflowFavouriteType.CALENDAR.getType(), WorkflowFavouriteType.CALENDAR_TAB.getType());
        calendarsTabDefinition.setParameter(Parameter.nonRenderable(CalendarFavouritesRenderer.CalendarTab.CALENDARS.name()));
        calendarsTabDefinition.setName(message("fav.calendar.calendars.name"));
        calendarsTabDefinition.setDisplayName(message("fav.calendar.calendars.name"));
        // The tab name is resolved first and passed as the argument to the shared
        // "fav.calendar.tab.desc" message. Neither tab sets an order.
        calendarsTabDefinition.setDescription(message(
                "fav.calendar.tab.desc",
                message("fav.calendar.calendars.name")
        ));
        calendarsTabDefinition.setTypeDescription(message("fav.calendar.type"));
        calendarsTabDefinition.setCountable(false);
        definitions.add(calendarsTabDefinition);

        NestedDefinition resourceCalendarTabDefinition =
                new NestedDefinition(WorkflowFavouriteType.CALENDAR.getType(), WorkflowFavouriteType.CALENDAR_TAB.getType());
        resourceCalendarTabDefinition.setParameter(Parameter.nonRenderable(CalendarFavouritesRenderer.CalendarTab.RESOURCES_CALENDAR.name()));
        resourceCalendarTabDefinition.setName(message("fav.calendar.resource_calendar.name"));
        resourceCalendarTabDefinition.setDisplayName(message("fav.calendar.resource_calendar.name"));
        resourceCalendarTabDefinition.setDescription(message(
                "fav.calendar.tab.desc",
                message("fav.calendar.resource_calendar.name")
        ));
        resourceCalendarTabDefinition.setTypeDescription(message("fav.calendar.type"));
        resourceCalendarTabDefinition.setCountable(false);
        definitions.add(resourceCalendarTabDefinition);

        return definitions;
    }

    /**
     * Calendar entries need the partial workflow calendar right; without it getCalendarDefinitions
     * returns null.
     */
    private boolean shouldProvideCalendarDefinitions() {
        return userHelper.hasPartialRight(RightTreeBuilder.builder()
                .system()
                .workflow()
                .calendar()
                .build());
    }

    /**
     * Sorts the given list in place by name using String.compareTo, which is case-sensitive. The
     * list must therefore be modifiable, and every name must be non-null.
     */
    private void sortProcesses(List<ProcessType> processes) {
        Collections.sort(processes, new Comparator<ProcessType>() {
            @Override
            public int compare(ProcessType o1, ProcessType o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    /**
     * Resolves a message code in the current request locale, with the varargs passed as the format
     * arguments; a call with no arguments passes an empty array.
     */
    private String message(String code, Object... arguments) {
        return this.messageSource.getMessage(
                code,
                arguments,
                LocaleContextHolder.getLocale()
        );
    }

    @Getter
    @Setter
    @AllArgsConstructor(onConstructor_ = @ConstructorProperties({"report", "translatedName"}))
    private static class ReportWithTranslation {
        private ReportsTableWrapper report;
        private String translatedName;
    }
}
