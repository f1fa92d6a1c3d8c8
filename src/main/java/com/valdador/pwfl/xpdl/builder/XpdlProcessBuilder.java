/*
 * Collects one workflow process's header, data fields, participants, activities, transitions and
 * start/end points through chained add/with calls. It then renders all of them as a single XPDL
 * 1.0 WorkflowProcess DOM element. A new instance starts with its creation time set to now, its
 * description equal to its name and a random attachment directory, and the with-methods can
 * override each of these. buildElement asks each child builder for its own element against the
 * same Document and appends the sections in a fixed order, ending with the extended attributes.
 */
package com.valdador.pwfl.xpdl.builder;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XpdlProcessBuilder extends XpdlBaseBuilder {
    private final String id;
    private final String name;

    /**
     * Defaults to the moment the builder is constructed, not the moment buildElement runs, unless
     * withCreated replaces it.
     */
    private LocalDateTime created = LocalDateTime.now();
    private String description;
    /**
     * Participants and activities are emitted in insertion order, and the participant order also
     * feeds the participant-order extended attribute.
     */
    private final List<XpdlParticipantBuilder> participants = new ArrayList<>();
    private final List<XpdlVariableBuilder> variables = new ArrayList<>();
    private final List<XpdlActivityBuilder> activities = new ArrayList<>();
    private final List<XpdlTransitionBuilder> transitions = new ArrayList<>();

    /**
     * Start and end points are not rendered as child elements; each one becomes one extended
     * attribute.
     */
    private final List<XpdlWorkflowPointBuilder> workflowStarts = new ArrayList<>();
    private final List<XpdlWorkflowPointBuilder> workflowEnds = new ArrayList<>();

    /**
     * Every builder gets its own random directory name unless withAttachmentDirectory sets one.
     */
    private String attachmentDirectory = UUID.randomUUID().toString();

    /**
     * Private, so instances come only from create(); description is seeded with the name so the
     * header Description has text even if withDescription is never called.
     */
    private XpdlProcessBuilder(String id, String name) {
        this.id = id;
        this.name = name;
        this.description = name;
    }

    public static XpdlProcessBuilder create(String id, String name) {
        return new XpdlProcessBuilder(id, name);
    }

    public XpdlProcessBuilder withCreated(LocalDateTime created) {
        this.created = created;
        return this;
    }

    /**
     * Parses with the inherited DATE_TIME_FORMATTER; a string in any other pattern makes
     * LocalDateTime.parse throw DateTimeParseException and leaves created unchanged.
     */
    public XpdlProcessBuilder withCreated(String created) {
        this.created = LocalDateTime.parse(created, DATE_TIME_FORMATTER);
        return this;
    }

    public XpdlProcessBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * No duplicate check is made in any of the add methods, so the same builder added twice is
     * rendered twice.
     */
    public XpdlProcessBuilder addVariable(XpdlVariableBuilder variable) {
        variables.add(variable);
        return this;
    }

    public XpdlProcessBuilder addParticipant(XpdlParticipantBuilder participant) {
        participants.add(participant);
        return this;
    }

    public XpdlProcessBuilder addActivity(XpdlActivityBuilder activity) {
        activities.add(activity);
        return this;
    }

    public XpdlProcessBuilder addTransition(XpdlTransitionBuilder transition) {
        transitions.add(transition);
        return this;
    }

    public XpdlProcessBuilder addWorkflowStart(XpdlWorkflowPointBuilder workflowStart) {
        workflowStarts.add(workflowStart);
        return this;
    }

    public XpdlProcessBuilder addWorkflowEnd(XpdlWorkflowPointBuilder workflowEnd) {
        workflowEnds.add(workflowEnd);
        return this;
    }

    public XpdlProcessBuilder withAttachmentDirectory(String attachmentDirectory) {
        this.attachmentDirectory = attachmentDirectory;
        return this;
    }

    /**
     * Returns a copy, so callers cannot change the participant list through it; getVariables,
     * getTransitions and the workflow-point getters return the live lists instead.
     */
    public List<XpdlParticipantBuilder> getParticipants() {
        return new ArrayList<>(participants);
    }

    public List<XpdlActivityBuilder> getActivities() {
        return new ArrayList<>(activities);
    }

    @Override
    public Element buildElement(Document document) {
        Element workflowProcess = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:WorkflowProcess");
        workflowProcess.setAttribute("Id", id);
        workflowProcess.setAttribute("Name", name);

        Element processHeader = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:ProcessHeader");
        Element processCreatedElement = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Created");
        // Uses the inherited formatDateTime, so the text format follows the base builder rather
        // than ISO.
        processCreatedElement.setTextContent(formatDateTime(created));
        Element descriptionElement = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Description");
        descriptionElement.setTextContent(description);
        processHeader.appendChild(processCreatedElement);
        processHeader.appendChild(descriptionElement);
        workflowProcess.appendChild(processHeader);

        // The formal parameters are the same fixed block for every process and do not depend on
        // any builder state.
        workflowProcess.appendChild(buildFormalParameters(document));

        Element dataFields = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:DataFields");
        // Sorts a copy by id, so the DataFields order is stable whatever the addVariable order
        // was, and the variables list itself is left unsorted. Ids compare as strings, so var10
        // comes before var2. A null id makes the sort throw NullPointerException.
        ArrayList<XpdlVariableBuilder> variablesSorted = new ArrayList<>(variables);
        variablesSorted.sort(Comparator.comparing(XpdlVariableBuilder::getId));
        for (XpdlVariableBuilder variable : variablesSorted) {
            dataFields.appendChild(variable.buildElement(document));
        }
        workflowProcess.appendChild(dataFields);

        // Unlike data fields, participants are not sorted and keep the order in which they were
        // added.
        Element participantsElement = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Participants");
        for (XpdlParticipantBuilder participant : participants) {
            participantsElement.appendChild(participant.buildElement(document));
        }
        workflowProcess.appendChild(participantsElement);

        // An empty list still produces an empty container element, so every section is present in
        // the output.
        Element activitiesElement = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Activities");
        for (XpdlActivityBuilder activity : activities) {
            activitiesElement.appendChild(activity.buildElement(document));
        }
        workflowProcess.appendChild(activitiesElement);

        Element transitionsElement = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Transitions");
        for (XpdlTransitionBuilder transition : transitions) {
            transitionsElement.appendChild(transition.buildElement(document));
        }
        workflowProcess.appendChild(transitionsElement);

        // The extended attributes are appended last, after transitions.
        workflowProcess.appendChild(buildProcessExtendedAttributes(document));

        return workflowProcess;
    }

    /**
     * Builds six parameters. Initiator, ProccessId, ActivityId and Transaction use Mode IN, while
     * Action and StorageData use INOUT. All of them are typed STRING and carry fixed descriptions.
     */
    private Element buildFormalParameters(Document document) {
        Element formalParameters = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:FormalParameters");

        // Each parameter has the same shape: a FormalParameter with Id and Mode, a DataType
        // wrapping a BasicType of STRING, and a Description.
        Element initiator = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:FormalParameter");
        initiator.setAttribute("Id", "Initiator");
        initiator.setAttribute("Mode", "IN");
        Element initiatorDataType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:DataType");
        Element initiatorBasicType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:BasicType");
        initiatorBasicType.setAttribute("Type", "STRING");
        initiatorDataType.appendChild(initiatorBasicType);
        Element initiatorDescription = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Description");
        initiatorDescription.setTextContent("Inicjator procesu");
        initiator.appendChild(initiatorDataType);
        initiator.appendChild(initiatorDescription);
        formalParameters.appendChild(initiator);

        Element procId = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:FormalParameter");
        procId.setAttribute("Id", "ProccessId");
        procId.setAttribute("Mode", "IN");
        Element procIdDataType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:DataType");
        Element procIdBasicType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:BasicType");
        procIdBasicType.setAttribute("Type", "STRING");
        procIdDataType.appendChild(procIdBasicType);
        Element procIdDescription = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Description");
        procIdDescription.setTextContent("Identyfikator procesu");
        procId.appendChild(procIdDataType);
        procId.appendChild(procIdDescription);
        formalParameters.appendChild(procId);

        Element activityId = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:FormalParameter");
        activityId.setAttribute("Id", "ActivityId");
        activityId.setAttribute("Mode", "IN");
        Element activityIdDataType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:DataType");
        Element activityIdBasicType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:BasicType");
        activityIdBasicType.setAttribute("Type", "STRING");
        activityIdDataType.appendChild(activityIdBasicType);
        Element activityIdDescription = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Description");
        activityIdDescription.setTextContent("Identyfikator zadania");
        activityId.appendChild(activityIdDataType);
        activityId.appendChild(activityIdDescription);
        formalParameters.appendChild(activityId);

        Element transaction = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:FormalParameter");
        transaction.setAttribute("Id", "Transaction");
        transaction.setAttribute("Mode", "IN");
        Element transactionDataType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:DataType");
        Element transactionBasicType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:BasicType");
        transactionBasicType.setAttribute("Type", "STRING");
        transactionDataType.appendChild(transactionBasicType);
        Element transactionDescription = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Description");
        transactionDescription.setTextContent("Transakcja silnika Shark");
        transaction.appendChild(transactionDataType);
        transaction.appendChild(transactionDescription);
        formalParameters.appendChild(transaction);

        // Action and StorageData switch to INOUT, so their values can also flow back out of the
        // process.
        Element action = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:FormalParameter");
        action.setAttribute("Id", "Action");
        action.setAttribute("Mode", "INOUT");
        Element actionDataType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:DataType");
        Element actionBasicType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:BasicType");
        actionBasicType.setAttribute("Type", "STRING");
        actionDataType.appendChild(actionBasicType);
        Element actionDescription = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Description");
        actionDescription.setTextContent("Opisuje przekierowanie do zadań");
        action.appendChild(actionDataType);
        action.appendChild(actionDescription);
        formalParameters.appendChild(action);

        Element storageData = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:FormalParameter");
        storageData.setAttribute("Id", "StorageData");
        storageData.setAttribute("Mode", "INOUT");
        Element storageDataDataType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:DataType");
        Element storageDataBasicType = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:BasicType");
        storageDataBasicType.setAttribute("Type", "STRING");
        storageDataDataType.appendChild(storageDataBasicType);
        Element storageDataDescription = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Description");
        storageDataDescription.setTextContent("Pełni funkcję schowka danych w ramach procesu");
        storageData.appendChild(storageDataDataType);
        storageData.appendChild(storageDataDescription);
        formalParameters.appendChild(storageData);

        return formalParameters;
    }

    private Element buildProcessExtendedAttributes(Document document) {
        Element extendedAttributes = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:ExtendedAttributes");

        // Joins participant ids with commas in insertion order, e.g. p1, p2 and p3 give
        // "p1,p2,p3". With no participants the value is an empty string, but the attribute is
        // still written.
        StringBuilder participantOrder = new StringBuilder();
        for (int i = 0; i < this.participants.size(); i++) {
            if (i > 0) {
                participantOrder.append(",");
            }
            participantOrder.append(participants.get(i).getId());
        }
        addExtendedAttribute(document, extendedAttributes, "JaWE_GRAPH_WORKFLOW_PARTICIPANT_ORDER", participantOrder.toString());

        // Writes one attribute per start point, all under the same name, with its value taken from
        // that builder's toString; two starts therefore give two attributes.
        for (XpdlWorkflowPointBuilder workflowStartBuilder : workflowStarts) {
            addExtendedAttribute(document, extendedAttributes, "JaWE_GRAPH_START_OF_WORKFLOW", workflowStartBuilder.toString());
        }

        for (XpdlWorkflowPointBuilder workflowEndBuilder : workflowEnds) {
            addExtendedAttribute(document, extendedAttributes, "JaWE_GRAPH_END_OF_WORKFLOW", workflowEndBuilder.toString());
        }


        // The mask is the process name followed by the fixed suffix, e.g. Order gives "Order_
        // VER/#####".
        addExtendedAttribute(document, extendedAttributes, "PROCESS_NAME_MASK", name + "_ VER/#####");
        addExtendedAttribute(document, extendedAttributes, "TABLES", "[]");
        // This is the constructor's random UUID unless withAttachmentDirectory replaced it.
        addExtendedAttribute(document, extendedAttributes, "ATTACHMENT_DIRECTORY", attachmentDirectory);

        return extendedAttributes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public List<XpdlVariableBuilder> getVariables() {
        return variables;
    }

    public List<XpdlTransitionBuilder> getTransitions() {
        return transitions;
    }

    public List<XpdlWorkflowPointBuilder> getWorkflowStarts() {
        return workflowStarts;
    }

    public List<XpdlWorkflowPointBuilder> getWorkflowEnds() {
        return workflowEnds;
    }

    public String getAttachmentDirectory() {
        return attachmentDirectory;
    }
}
