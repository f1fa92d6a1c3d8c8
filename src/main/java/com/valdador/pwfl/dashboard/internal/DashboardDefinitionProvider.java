/*
 * Assembles the dashboards shown to a user or group as fresh in-memory objects: a fixed basic
 * dashboard of task tiles and other gadgets, plus one process dashboard for each process type the
 * user may see. Each gadget is built only if its definition is found in the gadget registry, so a
 * missing definition drops just that gadget. For a user, the stored per-user gadget properties are
 * loaded once and grouped by gadget id. Each gadget then gets a favourites set created for it if
 * it is a process dashboard's favourites gadget that has none, and afterwards has its stored
 * values laid over its defaults.
 */
package com.valdador.pwfl.dashboard.internal;

import com.talrarex.util.Authorization;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.gadget.properties.BooleanProperty;
import com.valdador.plugin.dashboard.gadget.properties.NumberProperty;
import com.valdador.plugin.dashboard.gadget.properties.TextProperty;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.dashboard.internal.gadget.SystemDashboardGadgetDefinitionBuilder;
import com.valdador.pwfl.dashboard.persistence.SystemDashboardGadgetPropertyDao;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.workflow.WorkflowFavouritesHandler;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.activity.FinishedUserActivityState;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that keeps no state between calls besides its injected beans. The services are
 * only read from, except in handleProcessDashboardGadget, which creates a favourites set and saves
 * the gadget's properties for the user.
 */
@Slf4j
@Component
public class DashboardDefinitionProvider {

    /**
     * Queried by gadget key for every gadget built; a key it lacks leaves that gadget out.
     */
    @Autowired
    private GadgetDefinitionRegistry gadgetDefinitionRegistry;

    /**
     * Persists a process dashboard gadget's properties once a favourites set has been assigned to
     * it.
     */
    @Autowired
    private SystemDashboardService systemDashboardService;

    /**
     * Source of the user's stored property values, which override the defaults set in the build
     * methods.
     */
    @Autowired
    private SystemDashboardGadgetPropertyDao systemDashboardGadgetPropertyDao;

    /**
     * Creates and saves the favourites set that backs each process dashboard's favourites gadget.
     */
    @Autowired
    private FavouritesService favouritesService;

    /**
     * Supplies the process types that are candidates for process dashboards.
     */
    @Autowired
    private ProcessService processService;

    /**
     * Resolves the localized description of created favourites sets and the name of their first
     * element.
     */
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Provides the per-process "processDashboard" field values that can switch a process dashboard
     * off.
     */
    @Autowired
    private ProcessDataService processDataService;

    /**
     * Result order is the basic dashboard, when not hidden for the user, followed by the process
     * dashboards in the order the process types are returned. Overrides are applied to the gadgets
     * of all dashboards, so the returned objects are specific to this user and built anew on every
     * call.
     */
    public List<SystemDashboard> getSystemDashboardsForUser(User user) {
        List<SystemDashboard> systemDashboards = new ArrayList<>();
        // The hidden flag removes only the basic dashboard; process dashboards are still added
        // below, each filtered by its own access right.
        if (!Authorization.hasSystemDashboardHidden(user)) {
            systemDashboards.add(buildBasicSystemDashboard());
        }
        systemDashboards.addAll(getProcessDashboardsForUser(user));

        // Loaded once per call. The grouped map is not refreshed after
        // handleProcessDashboardGadget persists new values, so a newly created set reaches the
        // gadget only through the property that method sets directly.
        List<SystemDashboardGadgetProperty> systemDashboardGadgetProperties = systemDashboardGadgetPropertyDao.getByUser(user);
        Map<String, List<SystemDashboardGadgetProperty>> systemGadgetIdToGadgetsCache = systemDashboardGadgetProperties.stream()
                .collect(Collectors.groupingBy(SystemDashboardGadgetProperty::getSystemGadgetId, Collectors.toList()));

        // For each gadget the favourites-set step runs before the overrides. When a set already
        // exists, its stored id is applied by setGadgetProperties. When one is created, the new id
        // is set directly, and the cache holds no "set" value that could replace it.
        systemDashboards.stream()
                .flatMap(systemDashboard -> Arrays.stream(systemDashboard.getGadgets()))
                .forEach(systemDashboardGadget -> {
                    handleProcessDashboardGadget(systemGadgetIdToGadgetsCache, systemDashboardGadget, user);
                    setGadgetProperties(systemGadgetIdToGadgetsCache, systemDashboardGadget, user);
                });
        return systemDashboards;
    }

    /**
     * Builds one ProcessDashboard per permitted process definition id, in the order
     * getAvailableProcessDefIdsForUser returns them; an empty id list yields no process
     * dashboards.
     */
    private List<ProcessDashboard> getProcessDashboardsForUser(User user) {
        List<ProcessDashboard> processDashboards = new ArrayList<>();
        getAvailableProcessDefIdsForUser(user)
                .forEach(processDefId -> processDashboards.add(buildProcessDashboard(processDefId)));
        return processDashboards;
    }

    private List<String> getAvailableProcessDefIdsForUser(User user) {
        // Each ProcessData pairs a process type name with the value of its "processDashboard"
        // field.
        List<ProcessData> processDataList = processDataService.getProcessDataListForField("processDashboard");
        // Collectors.toMap throws if two entries share a process type name, and a null field value
        // also makes it throw, so each name must appear once with a non-null value.
        Map<String, String> processDefIdToProcessData = processDataList.stream()
                .collect(Collectors.toMap(ProcessData::getProcessTypeName, ProcessData::getProcessFieldValue));
        // A process type is kept only when its dashboard is not switched off and the user holds
        // the process dashboard access right for its definition id. The first check is made by
        // isProcessDashboardEnabled, which reads the map by process definition id.
        return processService.getAllProcessTypes(false).stream()
                .map(ProcessType::getProcessDefId)
                .filter(processDefId -> isProcessDashboardEnabled(processDefIdToProcessData, processDefId))
                .filter(processDefId -> Authorization.hasProcessDashboardAccessRight(user.getUserName(), processDefId))
                .collect(Collectors.toList());
    }

    /**
     * Ensures the favourites gadget of a process dashboard is backed by a favourites set for this
     * user. The set is created only when the user's stored properties for that gadget have no
     * entry named "set". Because the properties are persisted at the end, later calls find that
     * entry and skip creation.
     */
    private void handleProcessDashboardGadget(Map<String, List<SystemDashboardGadgetProperty>> systemGadgetIdToGadgetsCache,
                                              SystemDashboardGadget systemDashboardGadget, User user) {
        if (!(systemDashboardGadget.getSystemDashboard() instanceof ProcessDashboard)) return;
        // Only the favourites gadget built in buildProcessDashboard has this id prefix; the tile
        // and fast-view gadgets of the same dashboard are skipped.
        if (!systemDashboardGadget.getSystemGadgetId().startsWith("process-dashboard-gadget-1#")) return;

        // Checks by name only. A stored "set" entry with a null value still counts, so no new set
        // is made, and setGadgetProperties then ignores that null value.
        boolean favouriteSetExist = ListUtils.emptyIfNull(systemGadgetIdToGadgetsCache.get(systemDashboardGadget.getSystemGadgetId())).stream()
                .anyMatch(property -> property.getName().equals("set"));
        // An existing "set" entry means the user already has a set, whose stored id
        // setGadgetProperties applies next.
        if (favouriteSetExist) return;

        ProcessDashboard processDashboard = (ProcessDashboard) systemDashboardGadget.getSystemDashboard();
        // For example, with dashboard name N, user name u1 and process id p1, the set is named "N
        // - u1 - process-dashboard-gadget-1#p1".
        String favouriteSetName = String.format("%s - %s - %s", processDashboard.getName(), user.getUserName(), systemDashboardGadget.getSystemGadgetId());
        String favouriteSetDescription = messageHelper.getMessage("Zestaw_ulubionych_stworzony_dla_pulpitu", new Object[] { processDashboard.getName() });

        // The set is created under the user's name; its id is what the gadget's "set" property is
        // later pointed at.
        FavouritesSet favouritesSet = favouritesService.createFavouritesSet(user.getUserName(), favouriteSetName, favouriteSetDescription);

        // The single starting element is a "process" entry at position 1, using the system display
        // name mode, whose parameter is the process definition id.
        FavouriteElement element = FavouriteElement.builder()
                .name(messageHelper.getMessage("Utworz_proces"))
                .type("process")
                .set(favouritesSet)
                .parameter(processDashboard.getProcessDefId())
                .position(1)
                .displayNameMode(DisplayNameMode.SYSTEM)
                .build();

        // The element goes into the set's own element list, and updateFavourites is called with
        // the whole set so that the element is saved with it.
        favouritesSet.getElements().add(element);
        favouritesService.updateFavourites(favouritesSet);

        // buildProcessDashboard always gives this gadget a default "set" NumberProperty, so this
        // lookup finds it; the set id is stored as its decimal string.
        Property<?> favouritesSetProperty = systemDashboardGadget.getProperties().get("set");
        favouritesSetProperty.setRawValue(String.valueOf(favouritesSet.getId()));

        // Saving here is what makes the "set" entry present on the next call, which limits
        // creation to once per user and process dashboard.
        systemDashboardService.updateSystemGadgetProperties(user, systemDashboardGadget);
    }

    /**
     * Lays the user's stored values over the gadget's defaults. For each property of the gadget,
     * the first stored entry with the same name and a non-null value replaces the raw value.
     * Properties without such an entry keep their default, and stored entries whose names the
     * gadget lacks are ignored.
     */
    private void setGadgetProperties(Map<String, List<SystemDashboardGadgetProperty>> systemGadgetIdToGadgetsCache,
                                     SystemDashboardGadget systemDashboardGadget, User user) {
        // A gadget with no stored entries gets an empty list rather than null, so every property
        // keeps its default.
        List<SystemDashboardGadgetProperty> overwrittenProperties = ListUtils.emptyIfNull(systemGadgetIdToGadgetsCache.get(systemDashboardGadget.getSystemGadgetId()));
        systemDashboardGadget.getProperties().forEach((name, property) -> {
            // If two stored entries share a name, the earlier one in the DAO's order wins. A null
            // entry is passed over in favour of a later non-null one.
            Optional<String> overwrittenPropertyValue = overwrittenProperties.stream()
                    .filter(prop -> prop.getName().equals(name))
                    .map(SystemDashboardGadgetProperty::getValue)
                    .filter(Objects::nonNull)
                    .findFirst();
            if (!overwrittenPropertyValue.isPresent()) return;
            property.setRawValue(overwrittenPropertyValue.get());
        });
    }

    /**
     * Builds the shared basic dashboard with up to ten gadgets, with ids system-dashboard-gadget-1
     * to -10. Each gadget is added only if its key resolves; a missing definition is logged, and
     * only that gadget is omitted while the other gadgets keep their ids. Stored user values are
     * matched by these ids, so changing an id detaches users' saved values.
     */
    private SystemDashboard buildBasicSystemDashboard() {
        SystemDashboard systemDashboard = new SystemDashboard("system-dashboard", "System_dashboard_name", "System_dashboard_description");

        // The registry is queried separately for each of the five tiles, though they share one
        // gadget key. The tiles differ in id, name, icon, colour, task-state parameter and the
        // fourth layout value (0, 3, 6, 9, 12).
        GadgetDefinition exceededDeadlineTasksTileGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:tile-gadget");
        if (exceededDeadlineTasksTileGadgetDefinition != null) {
            SystemDashboardGadget exceededDeadlineTasksTileGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-1")
                    .gadgetDefinition(exceededDeadlineTasksTileGadgetDefinition)
                    .layout(new Layout(0, 3, 200, 0, false))
                    .defaultProperty(new TextProperty("type", WorkflowFavouritesHandler.WorkflowFavouriteType.TASK.getType(), false))
                    .defaultProperty(new TextProperty("name", "ActivityState_EXCEEDED_DEADLINE", false))
                    .defaultProperty(new TextProperty("theme", "circle", false))
                    .defaultProperty(new TextProperty("icon", DivanteIcon.EXCLAMATION_CIRCLE.name(), false))
                    .defaultProperty(new TextProperty("tileColor", DivanteColor.RED.name(), false))
                    .defaultProperty(new BooleanProperty("counted", true, false))
                    .defaultProperty(new TextProperty("parameter", OpenUserActivityState.EXCEEDED_DEADLINE.getValue(), false))
                    .defaultProperty(new BooleanProperty("hasCustomName", false, false))
                    .defaultProperty(new BooleanProperty("hideOnError", false, false))
                    .build();
            systemDashboard.addGadget(exceededDeadlineTasksTileGadget);
        }

        GadgetDefinition newTasksTileGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:tile-gadget");
        if (newTasksTileGadgetDefinition != null) {
            SystemDashboardGadget newTasksTileGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-2")
                    .gadgetDefinition(newTasksTileGadgetDefinition)
                    .layout(new Layout(0, 3, 200, 3, false))
                    .defaultProperty(new TextProperty("type", WorkflowFavouritesHandler.WorkflowFavouriteType.TASK.getType(), false))
                    .defaultProperty(new TextProperty("name", "ActivityState_NEW", false))
                    .defaultProperty(new TextProperty("theme", "circle", false))
                    .defaultProperty(new TextProperty("icon", DivanteIcon.LEAF.name(), false))
                    .defaultProperty(new TextProperty("tileColor", DivanteColor.GREEN.name(), false))
                    .defaultProperty(new BooleanProperty("counted", true, false))
                    .defaultProperty(new TextProperty("parameter", OpenUserActivityState.NEW.getValue(), false))
                    .defaultProperty(new BooleanProperty("hasCustomName", false, false))
                    .defaultProperty(new BooleanProperty("hideOnError", false, false))
                    .build();
            systemDashboard.addGadget(newTasksTileGadget);
        }

        GadgetDefinition waitingToStartTasksTileGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:tile-gadget");
        if (waitingToStartTasksTileGadgetDefinition != null) {
            SystemDashboardGadget waitingToStartTasksTileGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-3")
                    .gadgetDefinition(waitingToStartTasksTileGadgetDefinition)
                    .layout(new Layout(0, 3, 200, 6, false))
                    .defaultProperty(new TextProperty("type", WorkflowFavouritesHandler.WorkflowFavouriteType.TASK.getType(), false))
                    .defaultProperty(new TextProperty("name", "ActivityState_WAITING_TO_START", false))
                    .defaultProperty(new TextProperty("theme", "circle", false))
                    .defaultProperty(new TextProperty("icon", DivanteIcon.TIME.name(), false))
                    .defaultProperty(new TextProperty("tileColor", DivanteColor.ORANGE_PALE.name(), false))
                    .defaultProperty(new BooleanProperty("counted", true, false))
                    .defaultProperty(new TextProperty("parameter", OpenUserActivityState.WAITING_TO_START.getValue(), false))
                    .defaultProperty(new BooleanProperty("hasCustomName", false, false))
                    .defaultProperty(new BooleanProperty("hideOnError", false, false))
                    .build();
            systemDashboard.addGadget(waitingToStartTasksTileGadget);
        }

        // This tile's parameter comes from FinishedUserActivityState, whereas the other four tiles
        // take theirs from OpenUserActivityState.
        GadgetDefinition finishedTasksTileGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:tile-gadget");
        if (finishedTasksTileGadgetDefinition != null) {
            SystemDashboardGadget finishedTasksTileGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-4")
                    .gadgetDefinition(finishedTasksTileGadgetDefinition)
                    .layout(new Layout(0, 3, 200, 9, false))
                    .defaultProperty(new TextProperty("type", WorkflowFavouritesHandler.WorkflowFavouriteType.TASK.getType(), false))
                    .defaultProperty(new TextProperty("name", "ActivityState_FINISHED", false))
                    .defaultProperty(new TextProperty("theme", "circle", false))
                    .defaultProperty(new TextProperty("icon", DivanteIcon.CHECK_SYMBOL.name(), false))
                    .defaultProperty(new TextProperty("tileColor", DivanteColor.DARK_BLUE.name(), false))
                    .defaultProperty(new BooleanProperty("counted", true, false))
                    .defaultProperty(new TextProperty("parameter", FinishedUserActivityState.FINISHED.getValue(), false))
                    .defaultProperty(new BooleanProperty("hasCustomName", false, false))
                    .defaultProperty(new BooleanProperty("hideOnError", false, false))
                    .build();
            systemDashboard.addGadget(finishedTasksTileGadget);
        }

        // Unlike the other tiles, whose name is an ActivityState_ value, this tile's name is a
        // fixed string.
        GadgetDefinition openTasksTileGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:tile-gadget");
        if (openTasksTileGadgetDefinition != null) {
            SystemDashboardGadget openTasksTileGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-5")
                    .gadgetDefinition(openTasksTileGadgetDefinition)
                    .layout(new Layout(0, 3, 200, 12, false))
                    .defaultProperty(new TextProperty("type", WorkflowFavouritesHandler.WorkflowFavouriteType.TASK.getType(), false))
                    .defaultProperty(new TextProperty("name", "Wszystkie", false))
                    .defaultProperty(new TextProperty("theme", "circle", false))
                    .defaultProperty(new TextProperty("icon", DivanteIcon.GLOBE.name(), false))
                    .defaultProperty(new TextProperty("tileColor", DivanteColor.BLUE.name(), false))
                    .defaultProperty(new BooleanProperty("counted", true, false))
                    .defaultProperty(new TextProperty("parameter", OpenUserActivityState.OPEN.getValue(), false))
                    .defaultProperty(new BooleanProperty("hasCustomName", false, false))
                    .defaultProperty(new BooleanProperty("hideOnError", false, false))
                    .build();
            systemDashboard.addGadget(openTasksTileGadget);
        }

        // No default properties are added for this gadget, unlike the tiles.
        GadgetDefinition welcomeGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-plusworkflow-gadgets:welcome-gadget");
        if (welcomeGadgetDefinition != null) {
            SystemDashboardGadget welcomeGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-6")
                    .gadgetDefinition(welcomeGadgetDefinition)
                    .layout(new Layout(0, 8, 200, 16, false))
                    .build();
            systemDashboard.addGadget(welcomeGadget);
        }

        // This favourites gadget's "set" property gets no value here. handleProcessDashboardGadget
        // never creates a set for it, because this dashboard is not a ProcessDashboard and the id
        // lacks the process prefix, so any value comes only from stored user properties.
        GadgetDefinition favouritesGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:favourites-gadget");
        if (favouritesGadgetDefinition != null) {
            SystemDashboardGadget favouritesGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-7")
                    .gadgetDefinition(favouritesGadgetDefinition)
                    .layout(new Layout(12, 12, 220, 0, false))
                    .defaultProperty(new NumberProperty("set", false))
                    .defaultProperty(new TextProperty("theme", "tile", false))
                    .build();
            systemDashboard.addGadget(favouritesGadget);
        }

        GadgetDefinition mostUsedGadgetDefinition = getGadgetDefinitionForKey("com.valdador.dashboard:most-used-gadget");
        if (mostUsedGadgetDefinition != null) {
            SystemDashboardGadget mostUsedGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-8")
                    .gadgetDefinition(mostUsedGadgetDefinition)
                    .layout(new Layout(12, 12, 220, 12, false))
                    .defaultProperty(new NumberProperty("tileNumber", 5, true))
                    .build();
            systemDashboard.addGadget(mostUsedGadget);
        }

        GadgetDefinition dashboardListGadgetDefinition = getGadgetDefinitionForKey("com.valdador.dashboard:dashboard-list");
        if (dashboardListGadgetDefinition != null) {
            SystemDashboardGadget dashboardListGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-9")
                    .gadgetDefinition(dashboardListGadgetDefinition)
                    .layout(new Layout(23, 12, 300, 0, false))
                    .build();
            systemDashboard.addGadget(dashboardListGadget);
        }

        // Defaults of 5 for pageSize and 7 for periodDays stay in effect until the user has stored
        // other values for them.
        GadgetDefinition lastActivityGadgetDefinition = getGadgetDefinitionForKey("com.valdador.dashboard:last-activity");
        if (lastActivityGadgetDefinition != null) {
            SystemDashboardGadget lastActivityGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id("system-dashboard-gadget-10")
                    .gadgetDefinition(lastActivityGadgetDefinition)
                    .layout(new Layout(23, 12, 300, 12, false))
                    .defaultProperty(new NumberProperty("pageSize", 5, true))
                    .defaultProperty(new NumberProperty("periodDays", 7, true))
                    .build();
            systemDashboard.addGadget(lastActivityGadget);
        }

        // Each call returns a new instance, so per-user overrides applied to it in
        // getSystemDashboardsForUser are not shared between users.
        return systemDashboard;
    }

    /**
     * Builds one process dashboard for a process definition id, with up to five gadgets. Every
     * gadget id ends in "#" plus that id, for example "process-dashboard-gadget-3#p1", so stored
     * values and favourites sets stay separate for each process. The favourites gadget's
     * "process-dashboard-gadget-1#" prefix is what handleProcessDashboardGadget tests for.
     */
    private ProcessDashboard buildProcessDashboard(String processDefId) {
        ProcessDashboard processDashboard = new ProcessDashboard(
                "process-dashboard",
                "Process_dashboard_name",
                "Process_dashboard_description",
                processDefId
        );

        // Its "set" property starts empty here and is filled either from stored values or by
        // handleProcessDashboardGadget with a newly created favourites set.
        GadgetDefinition favouritesGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:favourites-gadget");
        if (favouritesGadgetDefinition != null) {
            SystemDashboardGadget favouritesGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id(String.format("process-dashboard-gadget-1#%s", processDefId))
                    .gadgetDefinition(favouritesGadgetDefinition)
                    .layout(new Layout(0, 14, 220, 0, false))
                    .defaultProperty(new NumberProperty("set", false))
                    .defaultProperty(new TextProperty("theme", "tile", false))
                    .build();
            processDashboard.addGadget(favouritesGadget);
        }

        GadgetDefinition exceededDeadlineDynamicViewTileGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:tile-gadget");
        if (exceededDeadlineDynamicViewTileGadgetDefinition != null) {
            // Tile parameters join the process id and a search view name with a semicolon, for
            // example "p1;OPEN_EXPIRED".
            String parameter = String.format("%s;%s", processDefId, ProcessSearchViewType.OPEN_EXPIRED.name());
            SystemDashboardGadget exceededDeadlineDynamicViewTileGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id(String.format("process-dashboard-gadget-2#%s", processDefId))
                    .gadgetDefinition(exceededDeadlineDynamicViewTileGadgetDefinition)
                    .layout(new Layout(1, 3, 220, 15, false))
                    .defaultProperty(new TextProperty("type", WorkflowFavouritesHandler.WorkflowFavouriteType.DYNAMIC_VIEW.getType(), false))
                    .defaultProperty(new TextProperty("name", "ProcessSearchViewType_OPEN_EXPIRED", false))
                    .defaultProperty(new TextProperty("theme", "circle", false))
                    .defaultProperty(new TextProperty("icon", DivanteIcon.EXCLAMATION_CIRCLE.name(), false))
                    .defaultProperty(new TextProperty("tileColor", DivanteColor.RED.name(), false))
                    .defaultProperty(new BooleanProperty("counted", true, false))
                    .defaultProperty(new TextProperty("parameter", parameter, false))
                    .defaultProperty(new BooleanProperty("hasCustomName", false, false))
                    .defaultProperty(new BooleanProperty("hideOnError", false, false))
                    .build();
            processDashboard.addGadget(exceededDeadlineDynamicViewTileGadget);
        }

        GadgetDefinition finishedLast7DaysDynamicViewTileGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:tile-gadget");
        if (finishedLast7DaysDynamicViewTileGadgetDefinition != null) {
            String parameter = String.format("%s;%s", processDefId, ProcessSearchViewType.FINISHED_LAST_7_DAYS.name());
            SystemDashboardGadget finishedLast7DaysDynamicViewTileGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id(String.format("process-dashboard-gadget-3#%s", processDefId))
                    .gadgetDefinition(finishedLast7DaysDynamicViewTileGadgetDefinition)
                    .layout(new Layout(2, 3, 220, 18, false))
                    .defaultProperty(new TextProperty("type", WorkflowFavouritesHandler.WorkflowFavouriteType.DYNAMIC_VIEW.getType(), false))
                    .defaultProperty(new TextProperty("name", "ProcessSearchViewType_FINISHED_LAST_7_DAYS", false))
                    .defaultProperty(new TextProperty("theme", "circle", false))
                    .defaultProperty(new TextProperty("icon", DivanteIcon.SEND.name(), false))
                    .defaultProperty(new TextProperty("tileColor", DivanteColor.GREEN_PALE.name(), false))
                    .defaultProperty(new BooleanProperty("counted", true, false))
                    .defaultProperty(new TextProperty("parameter", parameter, false))
                    .defaultProperty(new BooleanProperty("hasCustomName", false, false))
                    .defaultProperty(new BooleanProperty("hideOnError", false, false))
                    .build();
            processDashboard.addGadget(finishedLast7DaysDynamicViewTileGadget);
        }

        GadgetDefinition finishedAllDynamicViewTileGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-favourites:tile-gadget");
        if (finishedAllDynamicViewTileGadgetDefinition != null) {
            String parameter = String.format("%s;%s", processDefId, ProcessSearchViewType.FINISHED_ALL.name());
            SystemDashboardGadget finishedAllDynamicViewTileGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id(String.format("process-dashboard-gadget-4#%s", processDefId))
                    .gadgetDefinition(finishedAllDynamicViewTileGadgetDefinition)
                    .layout(new Layout(3, 3, 220, 21, false))
                    .defaultProperty(new TextProperty("type", WorkflowFavouritesHandler.WorkflowFavouriteType.DYNAMIC_VIEW.getType(), false))
                    .defaultProperty(new TextProperty("name", "ProcessSearchViewType_FINISHED_ALL", false))
                    .defaultProperty(new TextProperty("theme", "circle", false))
                    .defaultProperty(new TextProperty("icon", DivanteIcon.GLOBE.name(), false))
                    .defaultProperty(new TextProperty("tileColor", DivanteColor.ORANGE_PALE.name(), false))
                    .defaultProperty(new BooleanProperty("counted", true, false))
                    .defaultProperty(new TextProperty("parameter", parameter, false))
                    .defaultProperty(new BooleanProperty("hasCustomName", false, false))
                    .defaultProperty(new BooleanProperty("hideOnError", false, false))
                    .build();
            processDashboard.addGadget(finishedAllDynamicViewTileGadget);
        }

        // The fast-view gadget uses the same "processId;VIEW" form in its "view" property, here
        // with OPEN_ALL, for example "p1;OPEN_ALL", and defaults to a page size of 10.
        GadgetDefinition openAllDynamicViewFastViewGadgetDefinition = getGadgetDefinitionForKey("com.valdador.plugin-plusworkflow-gadgets:fast-view");
        if (openAllDynamicViewFastViewGadgetDefinition != null) {
            String viewParameter = String.format("%s;%s", processDefId, ProcessSearchViewType.OPEN_ALL.name());
            SystemDashboardGadget openAllDynamicViewFastViewGadget = new SystemDashboardGadgetDefinitionBuilder()
                    .id(String.format("process-dashboard-gadget-5#%s", processDefId))
                    .gadgetDefinition(openAllDynamicViewFastViewGadgetDefinition)
                    .layout(new Layout(13, 24, -1, 0, false))
                    .defaultProperty(new TextProperty("view", viewParameter, false))
                    .defaultProperty(new NumberProperty("pagesize", 10, true))
                    .defaultProperty(new NumberProperty("refreshInterval", -1, false))
                    .defaultProperty(new BooleanProperty("titleResultCount", true, false))
                    .build();
            processDashboard.addGadget(openAllDynamicViewFastViewGadget);
        }

        return processDashboard;
    }

    /**
     * Returns null rather than an empty Optional when the key is unknown, after logging an error.
     * Every caller tests for null and leaves that gadget out, so a dashboard still builds with its
     * remaining gadgets.
     */
    @Nullable
    private GadgetDefinition getGadgetDefinitionForKey(String gadgetKey) {
        Optional<GadgetDefinition> gadgetDefinition = gadgetDefinitionRegistry.getByGadgetKey(gadgetKey);
        if (!gadgetDefinition.isPresent()) {
            log.error(String.format("Gadget with %s key could not be found in registry", gadgetKey));
            return null;
        }
        return gadgetDefinition.get();
    }

    /**
     * The system dashboard templates, the same for everyone: the basic system dashboard, without
     * user property overrides.
     */
    public List<SystemDashboard> getSystemDashboardDefinitions() {
        // Unlike getSystemDashboardsForUser, no hidden-dashboard check is made and no process
        // dashboards are included.
        List<SystemDashboard> systemDashboards = new ArrayList<>();
        systemDashboards.add(buildBasicSystemDashboard());
        return systemDashboards;
    }

    /**
     * Applies only the group's hidden-dashboard check. The result is either empty or holds just
     * the basic dashboard, with no process dashboards, stored overrides or favourites sets.
     */
    public List<SystemDashboard> getSystemDashboardsForGroup(UserGroup group) {
        List<SystemDashboard> systemDashboards = new ArrayList<>();
        if (!Authorization.hasSystemDashboardHidden(group)) {
            systemDashboards.add(buildBasicSystemDashboard());
        }
        return systemDashboards;
    }

    /**
     * Reads the map by process definition id. A missing, empty or blank value leaves the dashboard
     * enabled. Any other value goes through Boolean.parseBoolean, so "true" or "TRUE" enables it,
     * while "false", "no" or "1" disable it.
     */
    private boolean isProcessDashboardEnabled(Map<String, String> processDefIdToProcessData, String processDefId) {
        return Optional.ofNullable(processDefIdToProcessData.get(processDefId))
                .filter(StringUtils::isNotBlank)
                .map(Boolean::parseBoolean)
                .orElse(true);
    }

}
