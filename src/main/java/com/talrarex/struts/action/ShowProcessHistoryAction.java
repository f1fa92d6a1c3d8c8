/*
 * Shows the history of one workflow process to a logged-in user. A sort request (srt=1) reuses the
 * history array already cached in the session. Otherwise the process id comes from the request,
 * the form or the instance field; access is checked and the history loaded. With
 * onlyLatestActivityDetails=true the user is redirected to the detail page of the most recently
 * started non-route activity. In all other cases it reads the process name, menu and definition id
 * in Shark transactions, caches the history and name in the session, and forwards to
 * "showProcessHistory"; without a session or username it goes to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcessHistoryForm;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.bpmn.BPMNController;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.section.SectionHolder;
import com.valdador.pwfl.workflow.CheckProcessAccess;
import com.valdador.pwfl.workflow.process.ProcessHistoryActionSection;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ForwardingActionForward;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.Activity;
import org.springframework.context.i18n.LocaleContextHolder;

public class ShowProcessHistoryAction extends Action {
    public static Logger log = Logger.getLogger(ShowProcessHistoryAction.class);

    private static SectionHolder sectionHolder = SpringContext.getBean(SectionHolder.class);
    private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
    private static CheckProcessAccess checkProcess = SpringContext.getBean(CheckProcessAccess.class);

    /**
     * Fallback process id, used only when neither the request nor the form yields a non-empty one.
     */
    public String m_sProcessId = null;

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            final HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        log.info("******************************ShowProcessHistoryAction********************");
        ProcessHistoryForm processHistoryForm = (ProcessHistoryForm) form;
        HttpSession session = request.getSession(false);
        request.setAttribute("activeTab", "WorkflowViews.do");

        if (session != null && session.getAttribute("username") != null) {
            String refresh = "";

            refresh = request.getParameter("srt");
            if (refresh == null) {
                refresh = "0";
            }

            log.info("Sort:" + refresh);

            // A sort request skips every lookup and access check, relying on the array stored in
            // the session by an earlier request; if nothing is cached it falls through to a full
            // reload.
            if (refresh.compareToIgnoreCase("1") == 0) {
                HistoryVariable[] aViewList = (HistoryVariable[]) session.getAttribute("activitiesHistory");
                if (aViewList != null) {
                    log.info("activitiesHistory not null:" + aViewList);
                    return mapping.findForward("showProcessHistory");
                } else {
                    log.info("viewList null:" + aViewList);
                }
            }

            String procId = request.getParameter("ProcessId");
            String tasks = request.getParameter("tasks");

            // Request parameters take priority; the form only fills values that are absent from
            // the request.
            if (processHistoryForm != null) {
                if (tasks == null) {
                    tasks = processHistoryForm.getTasks();
                }
                if (procId == null) {
                    procId = processHistoryForm.getProcessId();
                }
            }

            if (StringUtils.isEmpty(procId)) {
                if (StringUtils.isNotEmpty(m_sProcessId)) {
                    log.info("Pobieram zewn\u0119trzne id procesu:" + m_sProcessId);
                    procId = m_sProcessId;
                }
            }

            log.info(" procId: " + procId);
            String userName = (String) session.getAttribute("username");

            if (!checkProcess.validateIfUserAllowedToViewProcessHistoryAndSetErrorMessage(request, userName, procId)) {
                return mapping.findForward("showErrorMessage");
            }

            HistoryVariable[] activitiesHistory = HistoryVariable.getProcessHistory(procId);

            // Only the exact lowercase string "true" enables the redirect; "TRUE" or a missing
            // parameter keeps the full history page.
            boolean showOnlyLatestActivityDetails = "true".equals(request.getParameter("onlyLatestActivityDetails"));

            if (showOnlyLatestActivityDetails) {
                List<HistoryVariable> nonRouteActivities = Arrays
                        .stream(activitiesHistory)
                        .filter(this::activityIsNotRoute)
                        .toList();

                if (!nonRouteActivities.isEmpty()) {
                    // get() cannot fail here because the list was checked to be non-empty; the
                    // entry with the greatest start time wins.
                    HistoryVariable historyVariable = nonRouteActivities
                            .stream()
                            .max(Comparator.comparing(HistoryVariable::getActstarttime))
                            .get();

                    String activityHistoryUrl = buildActivityHistoryUrl(historyVariable);
                    ForwardingActionForward forwardingActionForward = new ForwardingActionForward(activityHistoryUrl);
                    // A redirect rather than a forward makes the browser issue a fresh request for
                    // the detail page.
                    forwardingActionForward.setRedirect(true);

                    return forwardingActionForward;
                }
            }

            final String processId = procId;

            // The lambda also stores the generated menu as a request attribute, so it depends on
            // the process object obtained in the same transaction.
            String processName = TransactionWrapper.get().doInSneakySharkTransaction(sharkTx -> {
                ExecutionAdministration ea = SharkFunctions.getExecutionAdministration(sharkTx);
                WfProcess proc = ea.getProcess(sharkTx, processId);
                request.setAttribute("menu", generateMenu(proc, sharkTx));
                return LanguageUtils.getProcessName(proc.name(sharkTx), SharkFunctions.getProcessDefId(sharkTx, processId));
            }, true);

            Locale locale = LocaleContextHolder.getLocale();

            // The case-insensitive "TRUE" check selects one of two message keys for the view
            // label.
            if (tasks != null && tasks.compareToIgnoreCase("TRUE") == 0) {
                request.setAttribute("viewtasks", MessageHelper.getMessage("Zadan", locale));
            } else {
                request.setAttribute("viewtasks", MessageHelper.getMessage("Uzytkownikow", locale));
            }

            int uriLenght = request.getRequestURI().length();
            int urlLenght = request.getRequestURL().length();
            // Removing the URI from the end of the full URL leaves scheme, host and port. For
            // example, a 40-character URL with a 22-character URI keeps its first 18 characters,
            // and the servlet context path is appended to that.
            String contextPath = request.getRequestURL().toString().substring(0, urlLenght - uriLenght) + request.getContextPath();

            AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();

            String processDefId = TransactionWrapper.get()
                    .doInSneakySharkTransaction(sharkTx -> adminMisc.getProcessDefinitionId(sharkTx, processId), true);

            // Caching the array here is what lets a later srt=1 request skip the reload.
            session.setAttribute("activitiesHistory", activitiesHistory);
            session.setAttribute("procName", processName);

            request.setAttribute("contextPath", contextPath);
            request.setAttribute("contextPath1", contextPath);
            request.setAttribute("processDefId", processDefId);
            request.setAttribute("processId", procId);
            String key = request.getParameter("key");

            if (StringUtils.isNotBlank(key)) {
                request.setAttribute("key", key);
            }

            request.setAttribute("tasks", tasks);
            request.setAttribute("simulationAvailable", BPMNController.isProcessSimulationAvailable());
            request.setAttribute("actionName", "SimulateProcess");
            request.setAttribute("auditSuccess", true);
            return mapping.findForward("showProcessHistory");
        }

        return mapping.findForward("welcome");
    }

    /**
     * Builds the detail-page link from the activity and process keys, plus a key parameter derived
     * by ShaKey from the activity key.
     */
    private String buildActivityHistoryUrl(HistoryVariable historyVariable) throws BaseException {
        ShaKey key = SpringContext.getBean(ShaKey.class);

        return "/ShowDetailHistory.do?histActivityId=" + historyVariable.getActivityKey()
                + "&ProcessId=" + historyVariable.getProcessKey()
                + "&key=" + key.get(historyVariable.getActivityKey());
    }

    @SneakyThrows
    private boolean activityIsNotRoute(HistoryVariable activityHistory) {
        Activity activityDef = SharkFunctions.getActivityDefinition(activityHistory.getProcid(), activityHistory.getActid());
        // activity type 0 denotes a route activity
        return activityDef.getActivityType() != 0;
    }

    /**
     * The section describing the process (key, definition id, localized name, state) is held in
     * the SectionHolder while the menu for the process history is built and filtered by its
     * conditions. The finally block resets the holder to null even when getMenu or applyConditions
     * throws, so the section does not outlive this call.
     */
    private List<MenuItem> generateMenu(final WfProcess proc, final SharkTransaction transaction) throws BaseException {
        String id = proc.key(transaction);
        String type = SharkFunctions.getProcessDefId(transaction, id);
        String name = LanguageUtils.getProcessName(proc.name(transaction), type);
        String state = proc.state(transaction);

        ProcessHistoryActionSection section = new ProcessHistoryActionSection(id, type, name, state);
        sectionHolder.save(section);
        try {
            return webFragmentsManager.getMenu("system.process.history.menu")
                    .applyConditions(section)
                    .getItems();
        } finally {
            sectionHolder.save(null);
        }
    }
}
