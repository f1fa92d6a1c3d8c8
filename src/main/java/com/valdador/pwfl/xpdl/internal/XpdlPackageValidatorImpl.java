/*
 * Checks an XPDL workflow package held as a DOM Document and throws an
 * XpdlPackageValidationException at the first broken rule it finds. The exception carries an error
 * level, a message bundle key and the ids of the process, activity, variable, transition,
 * application or table involved. The package-level passes run first: process ids owned by other
 * packages, participant types and package applications. Then, for each xpdl:WorkflowProcess, the
 * per-process fields are reset and a fixed chain of checks runs. In that chain,
 * decomposeTransitions and validateTerminations fill the transition, connection, exception and
 * start/end collections that the later connectivity, activity, deadline and condition checks read.
 */
package com.valdador.pwfl.xpdl.internal;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdador.pwfl.util.CollectionsUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.internal.ProcessTypeFinder;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.xpdl.XpdlPackageValidator;
import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;
import com.valdador.pwfl.xpdl.internal.dto.xpdltable.XpdlTableButtonDto;
import com.valdador.pwfl.xpdl.internal.dto.xpdltable.XpdlTableColumnDto;
import com.valdador.pwfl.xpdl.internal.dto.xpdltable.XpdlTableDto;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.util.AcceptedFormElems;
import com.valdador.pwfl.xpdl.util.Application;
import com.valdador.pwfl.xpdl.util.ApplicationParameter;
import com.valdador.pwfl.xpdl.util.FormalParameter;
import com.valdador.pwfl.xpdl.util.Transition;
import com.valdador.pwfl.xpdl.util.ValidationErrorLevel;
import com.valdador.pwfl.xpdl.util.validation.ForbiddenWords;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so the mutable fields below
 * belong to that one instance. A second validate call on the same instance reassigns them at the
 * start of the package and process passes.
 */
@Service("xpdlPackageValidator")
@Scope("prototype")
public class XpdlPackageValidatorImpl implements XpdlPackageValidator {

    /**
     * Shared by every instance of the class, and used only when the code runs in simulation mode
     * to list process definitions.
     */
    private final static ProcessTypeFinder processTypeFinder = new ProcessTypeFinder();

    // process -> activity -> source activities of incoming transitions
    private Map<String, Map<String, Set<String>>> inConnections;

    // process -> activities with outgoing transitions
    private Map<String, Set<String>> outConnections;

    // activity -> number of exceptions
    private Map<String, Integer> exceptions;

    /**
     * Maps a participant Id to the Type attribute of its ParticipantType, later compared with
     * SYSTEM or ROLE. It is filled from the package and then from each process in turn, and it is
     * not cleared between processes. A process can therefore see participants declared by
     * processes handled before it.
     */
    private Map<String, String> xpdlParticipants;
    /**
     * Ids of process definitions that belong to packages other than the one being validated; a
     * process in this package whose Id is found here is reported as a duplicate.
     */
    private Set<String> systemProcesses;
    /**
     * Applications declared anywhere under the package's xpdl:Applications element, keyed by Id
     * and holding their formal parameters in document order.
     */
    private Map<String, Application> packageApps;
    /**
     * Rebuilt for every process as a copy of packageApps. A process application with the same Id
     * as a package one replaces it only in this copy.
     */
    private Map<String, Application> processApps; // package by default + process specific
    /**
     * All transitions of the current process keyed by Id, including those without a Condition, so
     * XOR split references can be resolved.
     */
    private Map<String, Transition> processTransitions;
    /**
     * Formal parameters of the current process keyed by Id; validateActivityApplication reads them
     * to find the transaction parameter.
     */
    private Map<String, FormalParameter> processFormalParameters;
    /**
     * Ids given as CONNECTING_ACTIVITY_ID by the start markers of the current process; they seed
     * the synthetic start nodes of the connectivity graph.
     */
    private Set<String> processStartActivities;
    /**
     * Ids given as CONNECTING_ACTIVITY_ID by the end markers of the current process; each also
     * counts as an activity with an outgoing connection.
     */
    private Set<String> processEndActivities;

    /**
     * Synthetic node names are built from these prefixes plus a counter. The component check tests
     * them with startsWith, so an activity Id that begins with one of these prefixes would be
     * taken for a start or end node.
     */
    private static final String GRAPH_START_NODE_PREFIX = "__GRAPH_START__";
    private static final String GRAPH_END_NODE_PREFIX = "__GRAPH_END__";

    @Override
    public void validate(Document xpdl) throws XpdlPackageValidationException {
        // All validation happens in validatePackage; the public method only delegates to it.
        validatePackage(xpdl);
    }

    private void validatePackage(Document xpdl) throws XpdlPackageValidationException {
        // Only the first xpdl:Package element is read. Its Id is what separates this package's
        // processes from those already known to the system.
        final Node packageNode = xpdl.getElementsByTagName("xpdl:Package").item(0);
        final Element packageEl = (Element) packageNode;
        final String packageId = packageEl.getAttribute("Id");

        // Both fields must be ready before validateProcesses runs. validateProcessDuplication
        // reads systemProcesses, and validateActivities looks up performer types in
        // xpdlParticipants, which validatePackageRoles fills first.
        this.systemProcesses = getSystemProcesses(packageId);
        this.xpdlParticipants = new HashMap<>();

        validatePackageRoles(packageEl);
        validatePackageApplications(packageEl);
        validateProcesses(packageEl);
    }

    /**
     * Outside simulation, the set is built from the process service's process types, keeping the
     * processDefId of every type whose package Id differs from packageId. Types from the same
     * package are left out, so re-uploading a package does not collide with itself.
     */
    private Set<String> getSystemProcesses(String packageId) {
        if (SimulationUtils.isInSimulation()) {
            return getSystemProcessesFromSimulation(packageId);
        }
        return ServiceFactory.getProcessService().getAllProcessTypes(false).stream()
                .filter(processType -> !processType.getPackageId().equals(packageId))
                .map(ProcessType::getProcessDefId)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * The finder groups process definition ids by package key. Entries of every other package are
     * flattened into one set. Calling equals on packageId keeps a null package Id in a key from
     * failing.
     */
    private Set<String> getSystemProcessesFromSimulation(String packageId) {
        final Map<PackageDetailsKey, List<String>> latestVersionsProcessDefIds = processTypeFinder.getAllProcessDefinitions(false);
        return latestVersionsProcessDefIds.entrySet().stream()
                .filter(processDefEntry -> !packageId.equals(processDefEntry.getKey().getPackageId()))
                .map(Map.Entry::getValue)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Scans only the direct children of the package for an xpdl:Participants element, compared
     * ignoring case. Inside it, getElementsByTagName also finds nested participants. An empty
     * Participants element returns from the whole method, not just from that element.
     */
    private void validatePackageRoles(Element pack) {
        final NodeList children = pack.getChildNodes();
        if (isNodeListEmpty(children)) {
            return;
        }
        for (int i = 0; i < children.getLength(); ++i) {
            final Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element child = (Element) n;
            if (child.getNodeName().equalsIgnoreCase("xpdl:Participants")) {
                final NodeList participants = child.getElementsByTagName("xpdl:Participant");
                if (isNodeListEmpty(participants)) {
                    return;
                }
                for (int j = 0; j < participants.getLength(); ++j) {
                    final Node participant = participants.item(j);
                    final Element p = (Element) participant;
                    final NodeList participantType = p.getElementsByTagName("xpdl:ParticipantType");
                    // Each participant must contain an xpdl:ParticipantType element; only the Type
                    // of the first one is used.
                    final Element pt = (Element) participantType.item(0);
                    // Participants that share an Id keep the type of the last one read.
                    this.xpdlParticipants.put(p.getAttribute("Id"), pt.getAttribute("Type"));
                }
            }

        }
    }

    /**
     * A null list and a list of length zero are treated the same. Every DOM loop here uses this to
     * decide between an early return and a skip.
     */
    private boolean isNodeListEmpty(NodeList nodeList) {
        return nodeList == null || nodeList.getLength() == 0;
    }

    private void validatePackageApplications(Element pack) {
        // Reset on every validation, so applications of an earlier package never carry over into
        // processes of this one.
        packageApps = new HashMap<String, Application>();
        final NodeList children = pack.getChildNodes();
        if (isNodeListEmpty(children)) {
            return;
        }
        for (int i = 0; i < children.getLength(); ++i) {
            final Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element child = (Element) n;
            if (child.getNodeName().equalsIgnoreCase("xpdl:Applications")) {
                final NodeList appsList = child.getElementsByTagName("xpdl:Application");
                if (isNodeListEmpty(appsList)) {
                    return;
                }
                for (int j = 0; j < appsList.getLength(); ++j) { // applications
                    final Element app = (Element) appsList.item(j);
                    final NodeList appFormalParamsList = app.getElementsByTagName("xpdl:FormalParameter");
                    // Applications without formal parameters are stored with a count of 0.
                    if (appFormalParamsList == null) {
                        continue;
                    }
                    final String appId = app.getAttribute("Id");
                    final Application application = new Application();
                    application.setId(appId);
                    application.setName(app.getAttribute("Name"));
                    // The count of FormalParameter descendants is the arity that each tool's
                    // ActualParameter count must later match exactly.
                    application.setNoOfParams(appFormalParamsList.getLength());
                    for (int k = 0; k < appFormalParamsList.getLength(); ++k) { // application params
                        final Element appFormalParam = (Element) appFormalParamsList.item(k);
                        final ApplicationParameter applicationParameter = new ApplicationParameter();
                        applicationParameter.setId(appFormalParam.getAttribute("Id"));
                        applicationParameter.setMode(appFormalParam.getAttribute("Mode"));
                        // Parameters are added in document order, so application.getParam(j) later
                        // lines up with the j-th actual parameter of a tool.
                        application.addParam(applicationParameter);
                    }
                    // If two applications share an Id, the one read later replaces the earlier
                    // one.
                    packageApps.put(appId, application);
                }
            }
        }
    }

    /**
     * The search is recursive under the package element. A package with no process at all fails
     * with a GLOBAL-level error before any per-process state is built.
     */
    private void validateProcesses(Element packageEl) throws XpdlPackageValidationException {
        final NodeList workflowProcesses = packageEl.getElementsByTagName("xpdl:WorkflowProcess");
        if (isNodeListEmpty(workflowProcesses)) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Żaden proces nie został dodany do pakietu.");
            ve.setErrorLevel(ValidationErrorLevel.GLOBAL);
            ve.setMessageBundleKey("xpdl.validation.no_process_in_package");
            throw ve;
        }
        // These two maps live for the whole package and are keyed by process Id. The other
        // per-process fields below are simply replaced on each iteration.
        this.inConnections = new HashMap<String, Map<String, Set<String>>>();
        this.outConnections = new HashMap<String, Set<String>>();
        for (int i = 0; i < workflowProcesses.getLength(); ++i) {
            final Node workflowProcess = workflowProcesses.item(i);
            final Element wp = (Element) workflowProcess;
            final String processDefId = wp.getAttribute("Id");

            // If two processes share an Id, the second one's fresh entries replace the first's.
            this.inConnections.put(processDefId, new HashMap<String, Set<String>>());
            this.outConnections.put(processDefId, new HashSet<String>());

            // Exception counts, transitions, formal parameters and start/end sets are reset per
            // process, so nothing counted for one process leaks into the checks of the next.
            this.exceptions = new HashMap<String, Integer>();
            this.processTransitions = new HashMap<String, Transition>();
            this.processFormalParameters = new HashMap<String, FormalParameter>(); // zmienne wejsciowe - formalne
            this.processStartActivities = new HashSet<String>(); // aktywnosci rozpoczynajace proces
            this.processEndActivities = new HashSet<String>(); // aktywnosci konczace proces

            // Order matters. decomposeTransitions fills the maps that validateTerminations then
            // extends with start and end links. Both must run before the connectivity and activity
            // checks. Applications, formal parameters and roles must be collected before
            // validateActivities reads them.
            decomposeTransitions(wp, processDefId);
            validateProcessDuplication(processDefId);
            validateProcessRoles(wp, processDefId);
            validateTerminations(wp, processDefId);
            validateProcessGraphConnectivity(wp, processDefId);
            validateProcessApplications(wp);
            validateFormalParameters(wp, processDefId);
            validateDataFields(wp, processDefId);
            validateActivities(workflowProcesses, wp, processDefId);
            validateDynamicTables(wp, processDefId);
        }
    }

    /**
     * For each transition under the process, builds a Transition keyed by Id and records target to
     * set of sources plus the set of sources. Example: transitions A->B, C->B and B->D give in =
     * {B:{A,C}, D:{B}} and out = {A,C,B}. It also counts EXCEPTION-type transitions per source
     * activity.
     */
    private void decomposeTransitions(Element wp, String processDefId) {
        final NodeList transitions = wp.getElementsByTagName("xpdl:Transition");
        if (isNodeListEmpty(transitions)) {
            return;
        }
        final Map<String, Set<String>> in = new HashMap<String, Set<String>>();
        final Set<String> out = new HashSet<String>();
        for (int i = 0; i < transitions.getLength(); ++i) {
            final Node transition = transitions.item(i);
            final Element t = (Element) transition;
            final String transitionId = t.getAttribute("Id");
            final String from = t.getAttribute("From");
            final String to = t.getAttribute("To");
            final Transition tr = new Transition();
            tr.setId(transitionId);
            // A transition in this branch is kept in processTransitions but contributes no in or
            // out connection and no condition.
            if (from == null || to == null) { // nodes should be present
                this.processTransitions.put(transitionId, tr);
                continue;
            }
            tr.setFrom(from);
            tr.setTo(to);

            // incoming transitions
            if (in.containsKey(to)) {
                final Set<String> activityIncomingTransitions = in.get(to);
                activityIncomingTransitions.add(from);
            } else {
                final Set<String> activityIncomingTransitions = new HashSet<String>();
                activityIncomingTransitions.add(from);
                in.put(to, activityIncomingTransitions);
            }

            // outgoing transitions
            out.add(from);

            // Only the first Condition element of a transition is considered; a transition with
            // none keeps only its Id and endpoints.
            final NodeList transitionConditions = t.getElementsByTagName("xpdl:Condition");
            if (isNodeListEmpty(transitionConditions)) {
                this.processTransitions.put(transitionId, tr);
                continue;
            }
            final Node transitionCondition = transitionConditions.item(0);
            final Element tc = (Element) transitionCondition;
            String conditionType = tc.getAttribute("Type");
            if (conditionType == null) {
                conditionType = "";
            }
            // Each EXCEPTION transition adds one to its source's count. Example: two EXCEPTION
            // transitions leaving A give exceptions = {A:2}, and validateActivityDeadlines then
            // requires exactly two Deadline elements on A.
            if (conditionType.equalsIgnoreCase("EXCEPTION")) { // increase number of exceptions throwed by that activity
                final Integer iValue = this.exceptions.get(from);
                if (iValue == null) {
                    this.exceptions.put(from, 1);
                } else {
                    this.exceptions.put(from, iValue + 1);
                }
            }
            tr.setType(conditionType);
            // Only CONDITION transitions carry an expression, so every other conditioned type is
            // stored here without one.
            if (!conditionType.equalsIgnoreCase("CONDITION")) { // standard connection
                this.processTransitions.put(transitionId, tr);
                continue;
            }
            String condition = "";
            final NodeList childNodes = tc.getChildNodes();
            if (!isNodeListEmpty(childNodes)) {
                // The expression is the node value of the Condition's first child, which is its
                // text when that child is a text node. An element child yields a null value, which
                // the XOR check treats as empty.
                condition = childNodes.item(0).getNodeValue();
            }
            tr.setCondition(condition);
            this.processTransitions.put(transitionId, tr);
        }
        // The local maps are merged into this process's entries only after every transition has
        // been read; putAll replaces any incoming set already stored for the same target.
        this.inConnections.get(processDefId).putAll(in);
        this.outConnections.get(processDefId).addAll(out);
    }

    /**
     * A PROCESS-level error is raised when a process in this package reuses the Id of a process
     * owned by another package in the system.
     */
    private void validateProcessDuplication(String processDefId) throws XpdlPackageValidationException {
        if (!this.systemProcesses.contains(processDefId)) { // process is not duplicated
            return;
        }
        XpdlPackageValidationException ve = new XpdlPackageValidationException("Proces o podanym identyfikatorze istnieje już w systemie.");
        ve.setErrorLevel(ValidationErrorLevel.PROCESS);
        ve.setMessageBundleKey("xpdl.validation.duplicate_process");
        ve.setProcessDefId(processDefId);
        throw ve;
    }

    /**
     * A process with no participants is rejected in two cases: it has no ExtendedAttributes at
     * all, or its first JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER attribute has an empty value. If
     * extended attributes exist but that one is absent, the process passes. Participants found are
     * then added to the shared xpdlParticipants map.
     */
    private void validateProcessRoles(Element wp, String processDefId) throws XpdlPackageValidationException {
        boolean bThrowNoRolesError = false;
        final NodeList participants = wp.getElementsByTagName("xpdl:Participant");
        if (isNodeListEmpty(participants)) {

            // check if there's a swimlane (empty is also possible)
            final NodeList extAttrs = wp.getElementsByTagName("xpdl:ExtendedAttributes");
            if (isNodeListEmpty(extAttrs)) {
                bThrowNoRolesError = true;
            } else {
                // The search covers every ExtendedAttribute under the process, including those of
                // activities and data fields, and the first one with the matching name decides.
                final NodeList extAttrList = wp.getElementsByTagName("xpdl:ExtendedAttribute");
                for (int i = 0; i < extAttrList.getLength(); ++i) {
                    final Node extAttr = extAttrList.item(i);
                    final Element ea = (Element) extAttr;
                    String eaName = ea.getAttribute("Name");
                    if (eaName == null || !eaName.equalsIgnoreCase("JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER")) {
                        continue;
                    }
                    final String eaValue = ea.getAttribute("Value");
                    if (StringUtils.isEmpty(eaValue)) {
                        bThrowNoRolesError = true;
                    }
                    break;
                }
            }
        }
        if (bThrowNoRolesError) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Brak uczestników procesu.");
            ve.setErrorLevel(ValidationErrorLevel.PROCESS);
            ve.setMessageBundleKey("xpdl.validation.no_process_participants");
            ve.setProcessDefId(processDefId);
            throw ve;
        }
        // When the process has no participants, this loop runs zero times, so passing the check
        // above records nothing.
        for (int i = 0; i < participants.getLength(); ++i) {
            final Node participant = participants.item(i);
            final Element p = (Element) participant;
            final NodeList participantType = p.getElementsByTagName("xpdl:ParticipantType");
            final Element pt = (Element) participantType.item(0);
            this.xpdlParticipants.put(p.getAttribute("Id"), pt.getAttribute("Type"));
        }
    }

    /**
     * Start and end markers are ExtendedAttribute elements whose names match exactly, case
     * included. Every marker found has its connection checked, and the process needs at least one
     * start and at least one end.
     */
    private void validateTerminations(Element wp, String processDefId) throws XpdlPackageValidationException {
        final NodeList extAttrs = wp.getElementsByTagName("xpdl:ExtendedAttribute");
        boolean bHasStart = false;
        boolean bHasStop = false;
        for (int i = 0; i < extAttrs.getLength(); ++i) {
            final Node extAttr = extAttrs.item(i);
            final Element ea = (Element) extAttr;
            String nameAttrValue = ea.getAttribute("Name");
            if (nameAttrValue != null && nameAttrValue.compareTo("JaWE_GRAPH_START_OF_WORKFLOW") == 0) {
                validateTerminationConnection(processDefId, ea, true);
                bHasStart = true;
            } else if (nameAttrValue != null && nameAttrValue.compareTo("JaWE_GRAPH_END_OF_WORKFLOW") == 0) {
                validateTerminationConnection(processDefId, ea, false);
                bHasStop = true;
            }
        }
        if (!bHasStart) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Brak rozpoczęcia procesu.");
            ve.setErrorLevel(ValidationErrorLevel.PROCESS);
            ve.setMessageBundleKey("xpdl.validation.no_process_start");
            ve.setProcessDefId(processDefId);
            throw ve;
        }
        if (!bHasStop) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Brak zakończenia procesu.");
            ve.setErrorLevel(ValidationErrorLevel.PROCESS);
            ve.setMessageBundleKey("xpdl.validation.no_process_stop");
            ve.setProcessDefId(processDefId);
            throw ve;
        }
    }

    /**
     * The marker value is a comma-separated list of key=value pairs, and only the first
     * CONNECTING_ACTIVITY_ID pair is used. Example: "X=1,CONNECTING_ACTIVITY_ID=act1" yields act1.
     * A marker without that key records nothing and raises nothing.
     */
    private void validateTerminationConnection(String processDefId, Element ea, boolean bIsStart)
            throws XpdlPackageValidationException {
        final String valueAttrValue = ea.getAttribute("Value");
        final String[] ss = valueAttrValue.split(",");
        for (String def : ss) {
            // The limit -1 keeps a trailing empty part. "CONNECTING_ACTIVITY_ID=" therefore splits
            // into the key and "", which reaches the missing-connection error instead of failing
            // on equalSplit[1].
            final String[] equalSplit = def.split("=", -1);
            if (equalSplit[0].compareTo("CONNECTING_ACTIVITY_ID") != 0) {
                continue;
            }
            String connectingActivityId = equalSplit[1];
            if (connectingActivityId.compareTo("") == 0) {
                String message = "";
                String messageBundleKey = "";
                if (bIsStart) {
                    message = "Rozpoczęcie procesu nie posiada połączenia.";
                    messageBundleKey = "xpdl.validation.no_transition_for_process_start";
                } else {
                    message = "Przynajmniej jedno z zakończeń procesu nie posiada połączenia.";
                    messageBundleKey = "xpdl.validation.no_transition_for_process_stop";
                }
                XpdlPackageValidationException ve = new XpdlPackageValidationException(message);
                ve.setErrorLevel(ValidationErrorLevel.PROCESS);
                ve.setMessageBundleKey(messageBundleKey);
                ve.setProcessDefId(processDefId);
                throw ve;
            }
            // For a start activity, the put replaces the whole incoming set with the single
            // synthetic source "start-<id>". Any real incoming transitions are dropped from
            // inConnections, and the activity passes the incoming and self-loop checks in
            // validateActivityConnection.
            if (bIsStart) {
                this.processStartActivities.add(connectingActivityId);
                final Set<String> activityIncomingTransitions = new HashSet<String>();
                activityIncomingTransitions.add("start-" + connectingActivityId);
                this.inConnections.get(processDefId).put(connectingActivityId, activityIncomingTransitions);
            } else {
                // An end activity counts as having an outgoing connection even when no transition
                // leaves it.
                this.processEndActivities.add(connectingActivityId);
                this.outConnections.get(processDefId).add(connectingActivityId);
            }
            break;
        }
    }

    /**
     * Every Activity element under the process, at any depth, becomes a graph node. A disconnected
     * part is a PROCESS-level error.
     */
    private void validateProcessGraphConnectivity(Element wp, String processDefId) throws XpdlPackageValidationException {
        final NodeList activities = wp.getElementsByTagName("xpdl:Activity");
        final Set<String> activityIds = new HashSet<>();
        for (int i = 0; i < activities.getLength(); i++) {
            activityIds.add(((Element) activities.item(i)).getAttribute("Id"));
        }

        if (!validateProcessGraphComponents(activityIds, this.processTransitions, this.processStartActivities, this.processEndActivities)) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Mapa procesu zawiera odłączony fragment, który nie posiada rozpoczęcia lub zakończenia procesu.");
            ve.setErrorLevel(ValidationErrorLevel.PROCESS);
            ve.setMessageBundleKey("xpdl.validation.disconnected_process_graph_component");
            ve.setProcessDefId(processDefId);
            throw ve;
        }
    }

    /**
     * Treats the process as an undirected graph and requires every connected part that holds an
     * activity to also reach a start node and an end node. Example: activities A, B, C; transition
     * A->B; start A; end B. The parts are {S0,A,B,E0}, which passes, and {C}, which has no start,
     * so the result is false.
     */
    boolean validateProcessGraphComponents(Set<String> activityIds,
                                           Map<String, Transition> transitions,
                                           Set<String> startActivities,
                                           Set<String> endActivities) {
        // Creating process graph
        final Map<String, Set<String>> graph = new HashMap<>();

        // Initializing graph edges
        for (String activityId : activityIds) {
            // Every activity starts with an empty neighbour set, so an activity without
            // transitions forms a part of its own and is caught.
            graph.put(activityId, new HashSet<>());
        }

        // Adding inner transitions
        for (Transition transition : transitions.values()) {
            final String from = transition.getFrom();
            final String to = transition.getTo();

            // Transitions with a missing endpoint are left out of the graph.
            if (StringUtils.isEmpty(from) || StringUtils.isEmpty(to)) {
                // Start/End transitions
                continue;
            }

            // Edges are added in both directions, so the direction of a transition does not
            // matter. Endpoints that are not activities of this process are ignored.
            if (graph.containsKey(from) && graph.containsKey(to)) {
                graph.get(from).add(to);
                graph.get(to).add(from);
            }
        }

        // Adding graph start nodes
        int startIndex = 0;
        // Each start activity present in the graph gets its own node, and the counter moves only
        // when one is added, giving __GRAPH_START__0, __GRAPH_START__1 and so on.
        for (String startActivity : startActivities) {
            if (!graph.containsKey(startActivity)) {
                continue;
            }
            final String startNode = GRAPH_START_NODE_PREFIX + startIndex++;
            final Set<String> startNodeNeighbors = new HashSet<>();
            startNodeNeighbors.add(startActivity);
            graph.put(startNode, startNodeNeighbors);

            graph.get(startActivity).add(startNode);
        }

        // Adding graph end nodes
        int endIndex = 0;
        // End nodes are added the same way, one per end activity present in the graph.
        for (String endActivity : endActivities) {
            if (!graph.containsKey(endActivity)) {
                continue;
            }
            final String endNode = GRAPH_END_NODE_PREFIX + endIndex++;
            final Set<String> endNodeNeighbors = new HashSet<>();
            endNodeNeighbors.add(endActivity);
            graph.put(endNode, endNodeNeighbors);

            graph.get(endActivity).add(endNode);
        }

        // An iterative depth-first search with a list used as a stack. The visited set is shared
        // across all parts, so each node is explored once over the whole loop.
        final Set<String> visited = new HashSet<>();
        for (String node : graph.keySet()) {
            if (visited.contains(node)) {
                continue;
            }

            // Exploring component and marking all nodes as visited
            final Set<String> component = new HashSet<>();
            final List<String> stack = new ArrayList<>();
            stack.add(node);
            while (!stack.isEmpty()) {
                final String current = stack.remove(stack.size() - 1);

                // A node can be pushed twice before it is first popped; Set.add returning false
                // skips the second copy.
                if (!visited.add(current)) {
                    continue;
                }

                component.add(current);

                for (String neighbor : graph.getOrDefault(current, Set.of())) {
                    if (!visited.contains(neighbor)) {
                        stack.add(neighbor);
                    }
                }
            }

            // Checking if process component contains any activity
            final boolean hasActivity = component.stream().anyMatch(activityIds::contains);
            // Parts made only of synthetic nodes hold no activity and need no start or end.
            if (!hasActivity) {
                continue;
            }

            // Checking if process component contains process start and end
            final boolean hasStart = component.stream().anyMatch(id -> id.startsWith(GRAPH_START_NODE_PREFIX));
            final boolean hasEnd = component.stream().anyMatch(id -> id.startsWith(GRAPH_END_NODE_PREFIX));
            // Example: the part {__GRAPH_START__0, A, B} has a start but no end, so the method
            // returns false.
            if (hasStart && hasEnd) {
                continue;
            }

            // The first part lacking a start or an end settles the result. Any part-by-part order
            // gives the same answer.
            return false;
        }

        // Also reached when there are no activities, since then no part needs checking.
        return true;
    }

    /**
     * Collects applications declared inside the process on top of the package ones. As in the
     * package pass, applications with zero formal parameters are stored here with a count of 0.
     */
    private void validateProcessApplications(Element wp) {
        // A fresh copy of the package applications is taken per process, so process-level entries
        // never change packageApps itself.
        processApps = packageApps != null ? new HashMap<>(this.packageApps) : new HashMap<>(); // package applications + process specific apps
        final NodeList appsList = wp.getElementsByTagName("xpdl:Application");
        if (isNodeListEmpty(appsList)) {
            return;
        }
        for (int i = 0; i < appsList.getLength(); ++i) { // applications
            final Element app = (Element) appsList.item(i);
            final NodeList appFormalParamsList = app.getElementsByTagName("xpdl:FormalParameter");
            if (appFormalParamsList == null) {
                continue;
            }
            final String appId = app.getAttribute("Id");
            final Application application = new Application();
            application.setId(appId);
            application.setName(app.getAttribute("Name"));
            application.setNoOfParams(appFormalParamsList.getLength());
            for (int j = 0; j < appFormalParamsList.getLength(); ++j) { // application params
                final Element appFormalParam = (Element) appFormalParamsList.item(j);
                final ApplicationParameter applicationParameter = new ApplicationParameter();
                applicationParameter.setId(appFormalParam.getAttribute("Id"));
                applicationParameter.setMode(appFormalParam.getAttribute("Mode"));
                application.addParam(applicationParameter);
            }
            // A process application whose Id matches a package application replaces it in
            // processApps for this process only.
            this.processApps.put(appId, application);
        }
    }

    /**
     * Only the first FormalParameters element under the process, in document order, is read. A
     * forbidden Id is a VARIABLE-level error; every other parameter is stored by Id.
     */
    private void validateFormalParameters(Element wp, String processDefId) throws XpdlPackageValidationException {

        final NodeList fpsList = wp.getElementsByTagName("xpdl:FormalParameters");
        if (isNodeListEmpty(fpsList)) {
            return;
        }
        final Element fps = (Element) fpsList.item(0);
        final NodeList formalParamsList = fps.getElementsByTagName("xpdl:FormalParameter");
        if (isNodeListEmpty(formalParamsList)) {
            return;
        }
        for (int i = 0; i < formalParamsList.getLength(); ++i) {
            final Element formalParam = (Element) formalParamsList.item(i);
            final String formalParamId = formalParam.getAttribute("Id");
            if (ForbiddenWords.isForbidden(formalParamId)) {
                XpdlPackageValidationException ve = new XpdlPackageValidationException("Parametr formalny posiada zabroniony identyfikator.");
                ve.setErrorLevel(ValidationErrorLevel.VARIABLE);
                ve.setMessageBundleKey("xpdl.validation.forbidden_id_for_formal_parameter");
                ve.setProcessDefId(processDefId);
                ve.setVariableId(formalParamId);
                throw ve;
            }
            final FormalParameter fp = new FormalParameter();
            fp.setId(formalParamId);
            fp.setMode(formalParam.getAttribute("Mode"));
            // Parameters sharing an Id keep the last one's mode.
            this.processFormalParameters.put(formalParamId, fp);
        }
    }

    /**
     * Only the first DataFields element is read. Each data field's Id is checked against
     * ForbiddenWords, and its DATA_CHOOSER extended attributes are checked further.
     */
    private void validateDataFields(Element wp, String processDefId) throws XpdlPackageValidationException {
        final NodeList dfsList = wp.getElementsByTagName("xpdl:DataFields");
        if (isNodeListEmpty(dfsList)) {
            return;
        }
        final Element dfs = (Element) dfsList.item(0);
        final NodeList dataFieldsList = dfs.getElementsByTagName("xpdl:DataField");
        if (isNodeListEmpty(dataFieldsList)) {
            return;
        }
        for (int i = 0; i < dataFieldsList.getLength(); ++i) {
            final Element dataField = (Element) dataFieldsList.item(i);
            final String dataFieldId = dataField.getAttribute("Id");
            if (ForbiddenWords.isForbidden(dataFieldId)) {
                XpdlPackageValidationException ve = new XpdlPackageValidationException("Zmienna procesu posiada zabroniony identyfikator.");
                ve.setErrorLevel(ValidationErrorLevel.VARIABLE);
                ve.setMessageBundleKey("xpdl.validation.forbidden_id_for_process_variable");
                ve.setProcessDefId(processDefId);
                ve.setVariableId(dataFieldId);
                throw ve;
            }
            final NodeList extAttrs = dataField.getElementsByTagName("xpdl:ExtendedAttributes");
            if (isNodeListEmpty(extAttrs)) {
                continue;
            }
            // Only the first ExtendedAttributes element of a data field is searched for
            // DATA_CHOOSER attributes.
            final Element extAttrsElem = (Element) extAttrs.item(0);
            final NodeList extAttrList = extAttrsElem.getElementsByTagName("xpdl:ExtendedAttribute");
            if (isNodeListEmpty(extAttrList)) {
                continue;
            }
            for (int j = 0; j < extAttrList.getLength(); ++j) {
                final Element extAttr = (Element) extAttrList.item(j);
                final String extAttrName = extAttr.getAttribute("Name");
                // The name must equal DATA_CHOOSER exactly, case included; StringUtils.equals also
                // accepts a null name without failing.
                if (StringUtils.equals(extAttrName, "DATA_CHOOSER")) {
                    // check DATA_CHOOSER formCriteria parameters
                    validateDataChooser(extAttr, processDefId, dataFieldId);
                }
            }
        }
    }

    /**
     * The value is read as lines of key=value settings, and a formCriteria setting must not
     * contain a comma. Example: "formCriteria=a,b" splits into ["formCriteria","a,b"] and fails.
     * Because split("=") cuts at every '=', only the text between the first and second '=' is
     * examined.
     */
    private void validateDataChooser(Element extAttr, String processDefId, String dataFieldId) throws XpdlPackageValidationException {
        final String extAttrValue = extAttr.getAttribute("Value");
        final String[] extAttrValueSplit = extAttrValue.split("\n");
        for (String oneExtAttrValue : extAttrValueSplit) {
            final String[] configOption = oneExtAttrValue.split("=");
            // Lines without '=' give a single-element array and are skipped. Requiring more than
            // one element also makes configOption[1] safe to read.
            if (CollectionUtils.size(configOption) > 1 && StringUtils.equals(configOption[0], "formCriteria")) {
                if (StringUtils.contains(configOption[1], ",")) {
                    XpdlPackageValidationException ve = new XpdlPackageValidationException("Dynamiczna lista posiada przecinek w definicji kryteriów formalnych.");
                    ve.setErrorLevel(ValidationErrorLevel.VARIABLE);
                    ve.setMessageBundleKey("xpdl.validation.coma_in_data_chooser_form_criteria");
                    ve.setProcessDefId(processDefId);
                    ve.setVariableId(dataFieldId);
                    throw ve;
                }
            }
        }
    }

    /**
     * An empty process fails with a PROCESS-level error. Each activity then gets its connection,
     * XOR-condition and deadline checks, followed by one type-specific check. Activities without a
     * performer, or with an empty one, skip the type-specific check.
     */
    private void validateActivities(NodeList workflowProcesses, Element wp, String processDefId)
            throws XpdlPackageValidationException {
        final NodeList activities = wp.getElementsByTagName("xpdl:Activity");
        if (isNodeListEmpty(activities)) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Brak zadań w procesie.");
            ve.setErrorLevel(ValidationErrorLevel.PROCESS);
            ve.setMessageBundleKey("xpdl.validation.no_activities_in_process");
            ve.setProcessDefId(processDefId);
            throw ve;
        }
        for (int j = 0; j < activities.getLength(); ++j) { // validate activities
            final Node activity = activities.item(j);
            final Element a = (Element) activity;
            final String activityDefId = a.getAttribute("Id");
            validateActivityConnection(processDefId, activityDefId);
            validateTransitionConditions(a, processDefId);
            validateActivityDeadlines(a, processDefId, activityDefId);
            final NodeList performerList = a.getElementsByTagName("xpdl:Performer");
            if (isNodeListEmpty(performerList)) {
                continue;
            }
            final Element participantElem = (Element) performerList.item(0);
            final Node firstChild = participantElem.getFirstChild();
            if (firstChild == null) {
                continue;
            }
            // The performer Id is the text of the first child of the first Performer element.
            final String performerId = firstChild.getNodeValue();
            final NodeList subflowList = a.getElementsByTagName("xpdl:SubFlow");
            // A SubFlow element takes precedence over the performer type, so a subflow activity is
            // never checked as a system tool or a form.
            if (subflowList != null && subflowList.getLength() > 0) {
                validateSubflow(a, processDefId, activityDefId, workflowProcesses);
            } else if (xpdlParticipants.get(performerId).equalsIgnoreCase("SYSTEM")) {
                validateActivityApplication(a, processDefId, activityDefId);
            } else if (xpdlParticipants.get(performerId).equalsIgnoreCase("ROLE")) {
                validateForm(a, processDefId, activityDefId);
            }
        }
    }

    /**
     * Runs three checks in order. The activity needs an incoming entry, at least one source other
     * than itself, and an outgoing entry. Example: the only transition is A->A, so in = {A:{A}}
     * and the self-only error is raised. A start activity holds {"start-A"} and passes.
     */
    private void validateActivityConnection(String processDefId, String activityDefId)
            throws XpdlPackageValidationException {
        final Map<String, Set<String>> in = this.inConnections.get(processDefId);
        final Set<String> out = this.outConnections.get(processDefId);
        if (!in.containsKey(activityDefId)) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Zadanie nie posiada wchodzących połączeń.");
            ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
            ve.setMessageBundleKey("xpdl.validation.no_incoming_transitions_for_activity");
            ve.setProcessDefId(processDefId);
            ve.setActivityDefId(activityDefId);
            throw ve;
        }

        // Checking if activity has any transitions leading to a different activity
        // (activity can be connected to itself by transition)
        final Set<String> activityIncomingTransitions = in.get(activityDefId);
        // noneMatch over "source differs from the activity" is true exactly when every recorded
        // source is the activity itself.
        if (activityIncomingTransitions.stream().noneMatch(from -> !from.equals(activityDefId))) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Zadanie jest połączone tylko same ze sobą.");
            ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
            ve.setMessageBundleKey("xpdl.validation.activity_connected_only_with_itself");
            ve.setProcessDefId(processDefId);
            ve.setActivityDefId(activityDefId);
            throw ve;
        }

        // The outgoing set holds sources of transitions plus the end activities added by
        // validateTerminationConnection.
        if (!out.contains(activityDefId)) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Zadanie nie posiada wychodzącego połączenia.");
            ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
            ve.setMessageBundleKey("xpdl.validation.no_outgoing_transitions_for_activity");
            ve.setProcessDefId(processDefId);
            ve.setActivityDefId(activityDefId);
            throw ve;
        }
    }

    /**
     * Only the first TransitionRestriction and its first Split are read. For an XOR split, every
     * referenced transition of type CONDITION must have non-empty condition text. Other split
     * types are not checked.
     */
    private void validateTransitionConditions(Element a, String processDefId)
            throws XpdlPackageValidationException {
        final NodeList trRestrictionsList = a.getElementsByTagName("xpdl:TransitionRestriction");
        if (isNodeListEmpty(trRestrictionsList)) {
            return;
        }
        final Element trRestrictionEl = (Element) trRestrictionsList.item(0);
        String splitType = "";
        final NodeList splitTypeList = trRestrictionEl.getElementsByTagName("xpdl:Split");
        if (isNodeListEmpty(splitTypeList)) {
            return;
        }
        final Element splitTypeEl = (Element) splitTypeList.item(0);
        splitType = splitTypeEl.getAttribute("Type");
        if (splitType.equalsIgnoreCase("XOR")) {
            final NodeList trRefsList = splitTypeEl.getElementsByTagName("xpdl:TransitionRef");
            if (isNodeListEmpty(trRefsList)) {
                return;
            }
            for (int i = 0; i < trRefsList.getLength(); ++i) {
                final Element trRefEl = (Element) trRefsList.item(i);
                final String transitionId = trRefEl.getAttribute("Id");

                // Each TransitionRef Id must name a transition of this process that has a type,
                // since the lookup result and its type are used directly.
                final Transition tr = this.processTransitions.get(transitionId);
                if (tr.getType().equalsIgnoreCase("CONDITION")) {
                    // An empty or null expression is a TRANSITION-level error that also carries
                    // the transition Id.
                    if (StringUtils.isEmpty(tr.getCondition())) {
                        XpdlPackageValidationException ve = new XpdlPackageValidationException("Połączenie warunkowe nie określa warunku.");
                        ve.setErrorLevel(ValidationErrorLevel.TRANSITION);
                        ve.setMessageBundleKey("xpdl.validation.no_condition_for_conditional_transition");
                        ve.setProcessDefId(processDefId);
                        ve.setTransitionId(transitionId);
                        throw ve;
                    }
                }
            }
        }
    }

    /**
     * The SubFlow Id must not be empty. If a process in this package has that Id, the SubFlow's
     * ActualParameter count must equal that process's FormalParameter count. Example: 3 formal
     * parameters against 2 actual ones fails. A target outside this package matches no process, so
     * the count is not checked.
     */
    private void validateSubflow(Element a, String processDefId, String activityDefId,
                                 NodeList workflowProcesses) throws XpdlPackageValidationException {
        final NodeList subflowList = a.getElementsByTagName("xpdl:SubFlow");
        final Element subflowElem = (Element) subflowList.item(0);
        final String subflowId = subflowElem.getAttribute("Id");
        if (StringUtils.isEmpty(subflowId)) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Podproces nie został wybrany.");
            ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
            ve.setMessageBundleKey("xpdl.validation.no_subflow_chosen");
            ve.setProcessDefId(processDefId);
            ve.setActivityDefId(activityDefId);
            throw ve;
        }
        final NodeList actualParamsList = subflowElem.getElementsByTagName("xpdl:ActualParameter");
        for (int i = 0; i < workflowProcesses.getLength(); ++i) {
            final Node workflowProcess = workflowProcesses.item(i);
            final Element wp = (Element) workflowProcess;
            String thisProcessDefId = wp.getAttribute("Id");
            if (thisProcessDefId.compareTo(subflowId) != 0) {
                continue;
            }
            // A target process without a FormalParameters element takes no parameters.
            final Element formalParamsElem = (Element) wp.getElementsByTagName("xpdl:FormalParameters").item(0);
            final NodeList formalParamsList = formalParamsElem == null ? null : formalParamsElem.getElementsByTagName("xpdl:FormalParameter");
            final int formalParamsCount = formalParamsList == null ? 0 : formalParamsList.getLength();
            if (actualParamsList != null
                    && actualParamsList.getLength() != formalParamsCount) {
                XpdlPackageValidationException ve = new XpdlPackageValidationException("Podproces nie określa wszystkich aktualnych parametrów.");
                ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
                ve.setMessageBundleKey("xpdl.validation.not_all_parameters_defined_for_subflow");
                ve.setProcessDefId(processDefId);
                ve.setActivityDefId(activityDefId);
                throw ve;
            }
            // Only the first process with the matching Id is checked.
            break;
        }
    }

    /**
     * A SYSTEM activity needs an Implementation with at least one Tool. Its while-loop markers
     * must pair up and share an active status. Each tool's actual parameters must match its
     * application's arity, and a transaction parameter may only be passed to an IN parameter.
     */
    private void validateActivityApplication(Element a, String processDefId, String activityDefId)
            throws XpdlPackageValidationException {
        boolean bHasApplication = false;
        // tools stays null until an Implementation is found. bHasApplication is set only when
        // tools is non-empty, so the loop below never sees null.
        NodeList tools = null;
        final NodeList implementation = a.getElementsByTagName("xpdl:Implementation");
        if (!isNodeListEmpty(implementation)) {
            final Element impl = (Element) implementation.item(0);
            tools = impl.getElementsByTagName("xpdl:Tool");
            if (tools != null && tools.getLength() > 0) {
                bHasApplication = true;
                // The DTOs keep the tools' document order, which both loop checks depend on.
                List<XpdlApplicationDto> applications = extractApplications(tools);
                // The pairing check runs first; the active-status check below relies on starts and
                // ends already being properly matched.
                if (!validateLoopOrder(applications)) {
                    XpdlPackageValidationException ve = new XpdlPackageValidationException("Niepoprawna konfiguracja pętli w zadaniu.");
                    ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
                    ve.setMessageBundleKey("xpdl.validation.incorrect_loop_configuration");
                    ve.setProcessDefId(processDefId);
                    ve.setActivityDefId(activityDefId);
                    throw ve;
                }
                if (!validateLoopActiveStatus(applications)) {
                    XpdlPackageValidationException ve = new XpdlPackageValidationException("Niepoprawna konfiguracja pętli w zadaniu.");
                    ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
                    ve.setMessageBundleKey("xpdl.validation.incorrect_loop_configuration");
                    ve.setProcessDefId(processDefId);
                    ve.setActivityDefId(activityDefId);
                    throw ve;
                }
            }
        }
        if (!bHasApplication) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Narzędzie nie posiada aplikacji systemowej.");
            ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
            ve.setMessageBundleKey("xpdl.validation.no_application_for_tool");
            ve.setProcessDefId(processDefId);
            ve.setActivityDefId(activityDefId);
            throw ve;
        }
        for (int i = 0; i < tools.getLength(); ++i) { // tools
            final Element tool = (Element) tools.item(i);
            final String toolId = tool.getAttribute("Id");
            final NodeList actualParams = tool.getElementsByTagName("xpdl:ActualParameter");

            // Each tool Id must name an application in processApps, from the package or the
            // process.
            final Application application = processApps.get(toolId);
            // Example: an application declared with 2 formal parameters and a tool that gives 1
            // ActualParameter fails at ACTIVITY_APPLICATION level with the application's name.
            if (application.getNoOfParams() != actualParams.getLength()) {
                XpdlPackageValidationException ve = new XpdlPackageValidationException("Aplikacja nie określa wszystkich aktualnych parametrów.");
                ve.setErrorLevel(ValidationErrorLevel.ACTIVITY_APPLICATION);
                ve.setMessageBundleKey("xpdl.validation.not_all_parameters_defined_for_tool");
                ve.setProcessDefId(processDefId);
                ve.setActivityDefId(activityDefId);
                ve.setApplicationName(application.getName());
                throw ve;
            }

            for (int j = 0; j < actualParams.getLength(); ++j) {
                final Element ap = (Element) actualParams.item(j);
                // An ActualParameter with no content is skipped.
                final Node firstChild = ap.getFirstChild();
                if (firstChild == null) {
                    continue;
                }
                // The actual parameter's text is looked up among the process formal parameters.
                // Only one named transaction, ignoring case, triggers the mode rule: example,
                // transaction passed to an application parameter of mode OUT fails.
                final FormalParameter fp = this.processFormalParameters.get(firstChild.getNodeValue());
                // Parameters are matched by position, so the j-th actual parameter pairs with the
                // application's j-th declared formal parameter.
                final ApplicationParameter applicationParameter = application.getParam(j);
                if (fp != null && fp.getId().equalsIgnoreCase("transaction")
                        && !applicationParameter.getMode().equalsIgnoreCase("IN")) {
                    XpdlPackageValidationException ve = new XpdlPackageValidationException("Transakcja silnika Shark musi być parametrem o trybie wejściowym.");
                    ve.setErrorLevel(ValidationErrorLevel.ACTIVITY_APPLICATION_PARAM);
                    ve.setMessageBundleKey("xpdl.validation.invalid_mode_for_shark_transaction_formal_parameter");
                    ve.setProcessDefId(processDefId);
                    ve.setActivityDefId(activityDefId);
                    ve.setApplicationName(application.getName());
                    throw ve;
                }
            }
        }
    }

    /**
     * Keeps only nodes with at least one attribute. getAttributes is null for non-element nodes
     * such as whitespace text, so those drop out. Each kept node becomes one DTO, in document
     * order.
     */
    private List<XpdlApplicationDto> extractApplications(NodeList nodeList) {
        return IntStream.range(0, nodeList.getLength())
                .mapToObj(nodeList::item)
                .filter(node -> node != null && node.getAttributes() != null && node.getAttributes().getLength() > 0)
                .map(this::toApplication)
                .collect(Collectors.toList());
    }

    private XpdlApplicationDto toApplication(Node node) {
        // Each kept node must have an Id attribute, since its value is read without a null check.
        final String appId = node.getAttributes().getNamedItem("Id").getNodeValue();

        // Only direct children are searched, unlike getElementsByTagName. The first
        // ExtendedAttributes child is used, then its first ExtendedAttribute named INACTIVE, case
        // included. Its Value must equal "true" ignoring case. Any missing piece gives false.
        // Example: Name="INACTIVE" Value="TRUE" makes the tool inactive.
        final boolean inactive = streamChildNodes(node)
                .filter(childNode -> childNode.getNodeName().equals("xpdl:ExtendedAttributes"))
                .findFirst()
                .flatMap(extendedAttributesNode ->
                        streamChildNodes(extendedAttributesNode)
                                .filter(childNode -> childNode.getNodeName().equals("xpdl:ExtendedAttribute"))
                                .map(Node::getAttributes)
                                .filter(Objects::nonNull)
                                .filter(extendedAttributeAttributes ->
                                        Optional.ofNullable(extendedAttributeAttributes.getNamedItem("Name"))
                                                .map(nameAttributeNode -> StringUtils.equals(nameAttributeNode.getNodeValue(), "INACTIVE"))
                                                .orElse(false)
                                )
                                .map(inactiveExtendedAttributeAttributes ->
                                        Optional.ofNullable(inactiveExtendedAttributeAttributes.getNamedItem("Value"))
                                                .map(inactiveAttributeNode -> StringUtils.equalsIgnoreCase(inactiveAttributeNode.getNodeValue(), "true"))
                                                .orElse(false)
                                )
                                .findFirst()
                ).orElse(false);

        // The DTO stores the active flag, the inverse of the inactive attribute.
        return new XpdlApplicationDto(appId, !inactive);
    }

    private Stream<Node> streamChildNodes(Node node) {
        // Walks lazily from the first child through next siblings until null; a node without
        // children gives an empty stream.
        return Stream.iterate(node.getFirstChild(), Objects::nonNull, Node::getNextSibling);
    }

    /**
     * At most one loop may be open at a time. A second start while open, an end with none open, or
     * a start left unclosed all return false. Example: [start, x, end, start, end] is true;
     * [start, start, end, end] fails at the second start; [end] and [start] fail. Other ids are
     * ignored.
     */
    boolean validateLoopOrder(List<XpdlApplicationDto> applicationIds) {
        int loopCounter = 0;

        for (XpdlApplicationDto application : applicationIds) {
            if (application.getId().equals("whileLoopStartAppId")) {
                if (loopCounter > 0) {
                    return false;
                }
                loopCounter++;
            } else if (application.getId().equals("whileLoopEndAppId")) {
                if (loopCounter == 0) {
                    return false;
                }
                loopCounter--;
            }
        }
        return loopCounter == 0;
    }

    /**
     * Every end must follow a start and share the active flag of the most recent start. Example:
     * an active start followed by an inactive end returns false. A start with no end is not
     * rejected here; validateLoopOrder handles that.
     */
    boolean validateLoopActiveStatus(List<XpdlApplicationDto> applicationIds) {
        XpdlApplicationDto loopStartApp = null;

        for (XpdlApplicationDto application : applicationIds) {
            if (application.getId().equals("whileLoopStartAppId")) {
                loopStartApp = application;
            } else if (application.getId().equals("whileLoopEndAppId")) {
                if (loopStartApp == null || loopStartApp.isActive() != application.isActive()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A ROLE activity must have, in its first ExtendedAttributes element, at least one
     * ExtendedAttribute whose name AcceptedFormElems accepts; the search stops at the first match.
     */
    private void validateForm(Element a, String processDefId, String activityDefId) throws XpdlPackageValidationException {
        boolean bHasFormField = false;
        final NodeList extAttrs = a.getElementsByTagName("xpdl:ExtendedAttributes");
        if (!isNodeListEmpty(extAttrs)) {
            final Element extAttrsElem = (Element) extAttrs.item(0);
            final NodeList extAttrList = extAttrsElem.getElementsByTagName("xpdl:ExtendedAttribute");
            if (!isNodeListEmpty(extAttrList)) {
                for (int j = 0; j < extAttrList.getLength(); ++j) { // check whether current activity has at least one form field
                    final Element extAttr = (Element) extAttrList.item(j);
                    String extAttrName = extAttr.getAttribute("Name");
                    if (AcceptedFormElems.isAccepted(extAttrName)) {
                        bHasFormField = true;
                        break;
                    }
                }
            }
        }
        if (!bHasFormField) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Zadanie nie posiada żadnego pola formularza.");
            ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
            ve.setMessageBundleKey("xpdl.validation.no_field_in_activity_form");
            ve.setProcessDefId(processDefId);
            ve.setActivityDefId(activityDefId);
            throw ve;
        }
    }

    /**
     * The number of Deadline elements under the activity must equal the number of EXCEPTION
     * transitions leaving it, as counted by decomposeTransitions. Example: one deadline with no
     * exception transition fails; neither at all passes.
     */
    private void validateActivityDeadlines(Element a, String processDefId, String activityDefId)
            throws XpdlPackageValidationException {
        int iNoOfDeadlines = 0;
        int iNoOfExceptions = 0;
        final NodeList deadlinesList = a.getElementsByTagName("xpdl:Deadline");
        if (deadlinesList != null && deadlinesList.getLength() > 0) {
            iNoOfDeadlines = deadlinesList.getLength();
        }
        final Integer iValue = this.exceptions.get(activityDefId);
        if (iValue != null) {
            iNoOfExceptions = iValue;
        }
        if (iNoOfDeadlines != iNoOfExceptions) {
            XpdlPackageValidationException ve = new XpdlPackageValidationException("Niezgodność ilości terminów ostatecznych i wyjątków.");
            ve.setErrorLevel(ValidationErrorLevel.ACTIVITY);
            ve.setMessageBundleKey("xpdl.validation.deadlines_and_exceptions_number_inconformity");
            ve.setProcessDefId(processDefId);
            ve.setActivityDefId(activityDefId);
            throw ve;
        }
    }

    /**
     * Reads the process-level TABLES attribute as a JSON array of tables. Within each table, the
     * table Id, column variable ids and button ids must all be distinct. Example: table t1 with
     * columns a and b and a button a repeats a, so the error carries tableId t1.
     */
    private void validateDynamicTables(Element wp, String processDefId) throws XpdlPackageValidationException {
        final NodeList allExtAttrs = wp.getElementsByTagName("xpdl:ExtendedAttributes");
        if (isNodeListEmpty(allExtAttrs)) {
            return;
        }

        for (int i = 0; i < allExtAttrs.getLength(); ++i) {
            final Element extAttrs = (Element) allExtAttrs.item(i);
            // Only ExtendedAttributes placed directly under the WorkflowProcess are read; those of
            // activities, data fields and other nested elements are skipped.
            if (!extAttrs.getParentNode().getNodeName().equals("xpdl:WorkflowProcess")) {
                continue;
            }
            final NodeList extAttrsList = extAttrs.getElementsByTagName("xpdl:ExtendedAttribute");
            if (isNodeListEmpty(extAttrsList)) {
                // An empty process-level ExtendedAttributes ends the whole table check rather than
                // moving on to the next element.
                return;
            }
            for (int j = 0; j < extAttrsList.getLength(); ++j) {
                final Element externalAttribute = (Element) extAttrsList.item(j);
                String nameExternalAttribute = externalAttribute.getAttribute("Name");
                if (nameExternalAttribute != null && nameExternalAttribute.equalsIgnoreCase("TABLES")) {
                    final String xpdlTables = externalAttribute.getAttribute("Value");
                    if (StringUtils.isEmpty(xpdlTables)) {
                        // An empty TABLES value also ends the whole check.
                        return;
                    }

                    // The anonymous TypeToken subclass keeps the generic type
                    // ArrayList<XpdlTableDto>, so Gson builds typed table objects instead of
                    // generic maps.
                    final Type listType = new TypeToken<ArrayList<XpdlTableDto>>() {
                    }.getType();
                    final List<XpdlTableDto> tables = new Gson().fromJson(xpdlTables, listType);
                    for (XpdlTableDto table : tables) {
                        final String tableId = table.getId();
                        final List<String> allIds = new ArrayList<String>();
                        allIds.add(tableId);
                        // Each parsed table must have non-null column and button lists, since both
                        // are streamed directly.
                        allIds.addAll(table.getColumns().stream().map(XpdlTableColumnDto::getVarId).collect(Collectors.toList()));
                        allIds.addAll(table.getDTButtons().stream().map(XpdlTableButtonDto::getButtonId).collect(Collectors.toList()));

                        // A non-empty duplicate collection means some Id occurs more than once
                        // among the table, its columns and its buttons together.
                        if (CollectionsUtils.findDuplicates(allIds.stream()).size() > 0) {
                            XpdlPackageValidationException ve = new XpdlPackageValidationException("Dynamiczna tabela posiada powtarzające się identyfikatory (tabeli, kolumn lub przycisków).");
                            ve.setErrorLevel(ValidationErrorLevel.TABLE);
                            ve.setMessageBundleKey("xpdl.validation.duplicate_id_in_dynamic_tables");
                            ve.setProcessDefId(processDefId);
                            ve.setTableId(tableId);
                            throw ve;
                        }
                    }
                    // Only the first TABLES attribute in each process-level ExtendedAttributes
                    // element is read.
                    break;
                }
            }
        }
    }
}
