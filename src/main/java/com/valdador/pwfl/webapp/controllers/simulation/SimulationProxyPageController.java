/*
 * Serves the simulation versions of the task, process history, activity details and work list
 * pages. Each handler first resolves an active simulation proxy by its id, and is refused when the
 * SHARK_SIMULATION experimental feature is off. The proxy's form service then puts the page data
 * on the request, and the handler returns the JSP to render. The work list handler differs: when
 * filter parameters are given, it stores them in the session and redirects.
 */
package com.valdador.pwfl.webapp.controllers.simulation;

import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.workflow.simulation.SimulationService;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.exceptions.SimulationProxyException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SimulationProxyPageController {

    private final SimulationService simulationService;
    private final Experimental experimental;

    @GetMapping("ProcessActivitySimulation.do")
    public String showActivitySimulation(HttpServletRequest rq,
                                         @RequestParam String simulationId,
                                         @RequestParam String processId,
                                         @RequestParam String activityId) {
        // Resolving the proxy first means a disabled feature or an unknown id fails before
        // anything is written to the request.
        val simulation = getSimulationProxy(simulationId);
        simulation
                .getContext()
                .getFormService()
                .decorateRequestWithForm(rq, processId, activityId);
        return "/task/task.jsp";
    }

    /**
     * This overload shares its name with the handler below but takes only a process id, so it
     * renders the history of the whole process rather than of one activity.
     */
    @GetMapping("ProcessHistorySimulation.do")
    public String showActivityDetailsSimulation(HttpServletRequest rq,
                                                @RequestParam String simulationId,
                                                @RequestParam String processId) {
        val simulation = getSimulationProxy(simulationId);
        simulation
                .getContext()
                .getFormService()
                .decorateRequestWithProcessHistory(rq, processId);

        return "/searchProcess/ProcessHistory.jsp";
    }


    @GetMapping("ActivityDetailsSimulation.do")
    public String showActivityDetailsSimulation(HttpServletRequest rq,
                                                @RequestParam String simulationId,
                                                @RequestParam String processId,
                                                @RequestParam String activityId) {
        val simulation = getSimulationProxy(simulationId);
        simulation
                .getContext()
                .getFormService()
                .decorateRequestWithActivityDetails(rq, processId, activityId);

        return "/history/taskhistory.jsp";
    }

    @GetMapping("ShowWorkListSimulation.do")
    public String showWorkListSimulation(HttpServletRequest rq,
                                         @RequestParam String simulationId, @RequestParam(required = false) String refreshActivities,
                                         @RequestParam(required = false) String activityState) {
        val simulation = getSimulationProxy(simulationId);
        // The simulation id goes on the request for the page, and activeTab carries the regular
        // work list action name.
        rq.setAttribute("simulationId", simulation.getId());
        rq.setAttribute("activeTab", "ShowWorkListAction.do");
        HttpSession session = rq.getSession(false);

        // Filter parameters are moved into the session and answered with a redirect to the URL
        // without them, so the next request renders the list from session state. For example,
        // refreshActivities=TRUE&activityState=x stores true and x, then redirects;
        // refreshActivities=yes stores nothing for that flag but still redirects, because the
        // parameter is not blank.
        if (StringUtils.isNotBlank(refreshActivities) || StringUtils.isNotBlank(activityState)) {
            if (Strings.CI.equals(refreshActivities, "true")) {
                session.setAttribute("refreshActivities", true);
            }
            if (StringUtils.isNotBlank(activityState)) {
                session.setAttribute("activityState", activityState);
            }

            return "redirect:/ShowWorkListSimulation.do?simulationId=" + simulation.getId();
        }

        return "/workflow/userActivitiesList.jsp";
    }


    /**
     * Every handler passes through this gate. The feature check comes before the lookup, so
     * without the feature no simulation is looked up at all. An id with no active simulation ends
     * in the exception thrown by orElseThrow.
     */
    private SimulationProxy getSimulationProxy(String simulationId) {
        if (!experimental.hasFeature(ExperimentalFeature.SHARK_SIMULATION)) {
            throw new SimulationProxyException("Simulation is not allowed on this system");
        }
        return simulationService
                .findActiveById(simulationId)
                .orElseThrow();
    }

}
