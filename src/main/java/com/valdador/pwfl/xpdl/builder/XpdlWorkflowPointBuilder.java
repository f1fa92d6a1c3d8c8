package com.valdador.pwfl.xpdl.builder;

/**
 * A start or end point of a process on the map, connected to one activity. Written as the value
 * of a JaWE_GRAPH_START_OF_WORKFLOW / JaWE_GRAPH_END_OF_WORKFLOW extended attribute (comma
 * separated key=value pairs, see {@link #toString()}).
 */
public class XpdlWorkflowPointBuilder {

    private final String participantId;
    private final String connectingActivityId;
    private final int xOffset;
    private final int yOffset;

    private XpdlWorkflowPointBuilder(String participantId, String connectingActivityId, int xOffset, int yOffset) {
        this.participantId = participantId;
        this.connectingActivityId = connectingActivityId;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    public static XpdlWorkflowPointBuilder create(String participantId, String connectingActivityId, int xOffset, int yOffset) {
        return new XpdlWorkflowPointBuilder(participantId, connectingActivityId, xOffset, yOffset);
    }

    @Override
    public String toString() {
        return "JaWE_GRAPH_PARTICIPANT_ID=" + participantId
                + ",CONNECTING_ACTIVITY_ID=" + connectingActivityId
                + ",X_OFFSET=" + xOffset
                + ",Y_OFFSET=" + yOffset
                + ",JaWE_GRAPH_TRANSITION_STYLE=" + XpdlTransitionStyle.NO_ROUTING_ORTHOGONAL.getValue();
    }
}
