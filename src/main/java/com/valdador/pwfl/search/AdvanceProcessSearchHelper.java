/*
 * Answers yes-or-no questions that the process search asks about a search form and a view. It
 * checks whether the form involves activity details and whether the user may run admin actions on
 * the results. It also checks whether the view shows the search form on the results and whether it
 * allows a document zip export. Rights come from the process right service and view settings from
 * the view service. The export check also needs a license feature or an active plugin. The class
 * keeps no state beyond the injected services, so its methods can be called in any order.
 */
package com.valdador.pwfl.search;

import com.talrarex.util.SharkFunctions;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.security.rights.ProcessRightService;
import com.valdador.pwfl.security.rights.RightService;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class AdvanceProcessSearchHelper {
    private final ProcessRightService processRightService;
    private final RightService rightService;
    private final ViewService viewService;
    private final LicenseService licenseService;
    private final PluginFramework pluginFramework;

    @Autowired
    public AdvanceProcessSearchHelper(ProcessRightService processRightService,
                                      RightService rightService,
                                      ViewService viewService,
                                      @Lazy LicenseService licenseService,
                                      @Lazy PluginFramework pluginFramework) {
        this.processRightService = processRightService;
        this.rightService = rightService;
        this.viewService = viewService;
        this.licenseService = licenseService;
        this.pluginFramework = pluginFramework;
    }

    /**
     * Every activity header getter must return a non-null model, because each one is dereferenced.
     * All nine checks run before the answer is read.
     */
    public boolean isActivitySearch(SearchFormModelDto searchFormModelDto) {
        ActivityDetailsSearchModelDto activityDetailsSearchModelDto = searchFormModelDto.getActivityDetailsSearchModel();
        Set<Boolean> activityHeadersPresent = new HashSet<>();

        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getName()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getState()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getPerformer()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getCreatedDate()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getFinishedDate()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getDeadlineTimeDays()));
        activityHeadersPresent.add(isActivityHeaderPresent(activityDetailsSearchModelDto.getDeadlineName()));
        activityHeadersPresent.add(activityDetailsSearchModelDto.isOnlyActivitiesToOpen());
        activityHeadersPresent.add(activityDetailsSearchModelDto.isOnlyMyActivities());

        // The set only collects the distinct results. For example, {false} gives false and {false,
        // true} gives true, so one present header or one set flag is enough.
        return activityHeadersPresent.contains(true);
    }

    /**
     * A header counts as present when its column is shown, or when value, from or to is non-blank,
     * or when values has at least one entry. Whitespace-only text counts as blank, so from "  "
     * with to "5" still gives true.
     */
    private boolean isActivityHeaderPresent(ValueSearchModelDto activityHeader) {
        boolean isValuePresent = StringUtils.isNotBlank(activityHeader.getValue()) ||
                StringUtils.isNotBlank(activityHeader.getFrom()) ||
                StringUtils.isNotBlank(activityHeader.getTo()) ||
                ArrayUtils.isNotEmpty(activityHeader.getValues());
        return activityHeader.getExtraValueSearchModel().isShowColumn() || isValuePresent;
    }

    /**
     * A user who may delete every process type passes at once. Otherwise a definition id from the
     * variables section takes precedence over the process-type filter. With neither set, the
     * answer is false.
     */
    public boolean canExecuteAdminActionsOnResults(SearchFormModelDto searchFormModelDto, String userName) {
        boolean hasFullAWorkflowRights = processRightService.hasRightsToDeleteAllProcessTypes(userName);

        if (hasFullAWorkflowRights) {
            return true;
        }

        // The process-type filter can hold several definition ids joined by semicolons.
        String processType = searchFormModelDto.getProcessDetailsSearchModel().getProcessDefinitionId().getValue();
        String processDefinitionId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();
        if (StringUtils.isNotBlank(processDefinitionId)) {
            WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
            return processRightService.hasRightsToDeleteProcess(userName, workflowProcess.getId());
        } else if (StringUtils.isNotBlank(processType)) {
            // For example, "a;b" checks a and then b, and returns false at the first type the user
            // may not delete. For "a;;b" the empty middle segment is also passed to the lookup.
            String[] processTypes = processType.split(";");

            for (String type : processTypes) {
                WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(type);
                boolean hasRightsToDeleteGivenProcess = processRightService.hasRightsToDeleteProcess(userName, workflowProcess.getId());

                if (!hasRightsToDeleteGivenProcess) {
                    return false;
                }
            }
            // Reached only when the user may delete every listed type.
            return true;
        }
        return false;
    }

    /**
     * With no view id, or with an id whose view is not found, the search result is shown by
     * default. Otherwise the view's own flag decides.
     */
    public boolean getShowSearchResultOnResult(Long viewId) {
        if (viewId == null) {
            return true;
        }
        ViewDto view = viewService.getView(viewId);
        return view == null ? true : view.isShowSearchResultOnResults();
    }
    /**
     * A null view id returns false without calling any service.
     */
    public boolean getEnableDocumentZipExport(Long viewId) {
        if (viewId == null) {
            return false;
        }
        ViewDto view = viewService.getView(viewId);
        if(view == null || !view.isEnableDocumentZipExport()) {
            return false;
        }
        // The view must exist and enable the export. After that, either the licensed feature or
        // the active plugin is enough.
        return licenseService.hasFeature("process-search-documents-attach") ||  pluginFramework.isActive("com.valdador.plugin-wizards-attach-documents");
    }
}
