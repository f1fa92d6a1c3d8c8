package com.valdador.pwfl.administration.processHeaderField;

/**
 * The process and activity header fields that can be shown as columns of process views, with the
 * id they are referred to by (e.g. as a calendar's date variable) and their value kind.
 */
public enum ProcessHeaderFieldType {

    PROCESS_DEFINITION_ID("processDefinitionId", ValueSearchModelType.STRING),
    PROCESS_NAME("processName", ValueSearchModelType.STRING),
    PROCESS_DESCRIPTION("processDescription", ValueSearchModelType.STRING),
    PROCESS_INITIATOR("processInitiator", ValueSearchModelType.STRING),
    PROCESS_STATE("processState", ValueSearchModelType.STRING),
    PROCESS_START_DATE("processStartDate", ValueSearchModelType.DATETIME),
    PROCESS_FINISH_DATE("processFinishDate", ValueSearchModelType.DATETIME),
    PROCESS_DEADLINE("processDeadline", ValueSearchModelType.INTEGER),
    ACTIVITY_NAME("activityName", ValueSearchModelType.STRING),
    ACTIVITY_STATE("activityState", ValueSearchModelType.STRING),
    ACTIVITY_USER("activityUser", ValueSearchModelType.STRING),
    ACTIVITY_START_DATE("activityStartDate", ValueSearchModelType.DATETIME),
    ACTIVITY_FINISH_DATE("activityFinishDate", ValueSearchModelType.DATETIME),
    ACTIVITY_DEADLINE("activityDeadline", ValueSearchModelType.INTEGER),
    ACTIVITY_DEADLINE_NAME("activityDeadlineName", ValueSearchModelType.STRING);

    private final String value;
    private final ValueSearchModelType type;

    ProcessHeaderFieldType(String value, ValueSearchModelType type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public ValueSearchModelType getType() {
        return type;
    }

    /**
     * Whether the field can be configured as a header of a process.
     */
    public boolean isSupported() {
        return true;
    }
}
