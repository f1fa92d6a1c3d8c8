/*
 * Builds the XPDL Participant element for one role. create stores the id and name, and
 * buildElement writes them as the Id and Name attributes, adding a ParticipantType child in the
 * XPDL namespace through the shared createElement helper.
 */
package com.valdador.pwfl.xpdl.builder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A participant (role) of a process.
 */
public class XpdlParticipantBuilder extends XpdlBaseBuilder {

    private final String id;
    private final String name;

    private XpdlParticipantBuilder(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static XpdlParticipantBuilder create(String id, String name) {
        return new XpdlParticipantBuilder(id, name);
    }

    public String getId() {
        return id;
    }

    @Override
    public Element buildElement(Document document) {
        Element participant = createElement(document, "Participant");
        participant.setAttribute("Id", id);
        participant.setAttribute("Name", name);
        Element participantType = createElement(document, "ParticipantType");
        // The type is fixed, so every participant built here is a ROLE; this builder cannot
        // produce any other participant type.
        participantType.setAttribute("Type", "ROLE");
        participant.appendChild(participantType);
        return participant;
    }
}
