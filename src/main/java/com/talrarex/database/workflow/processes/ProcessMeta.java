/*
 * Plain holder for one process record: its identifiers, definition, state, timing, requester and
 * descriptive fields, with Lombok generating the accessors.
 */
package com.talrarex.database.workflow.processes;

import com.valdador.pwfl.workflow.process.ProcessState;

import lombok.Getter;
import lombok.Setter;

public class ProcessMeta {

    @Getter
    @Setter
    Long objectId;

    @Getter
    @Setter
    String processId;

    @Getter
    @Setter
    String packageId;

    @Getter
    @Setter
    String processDefinitionId;

    @Getter
    @Setter
    String processDefinitionVersion;

    /**
     * Only a getter is generated here, so the state is set through the String overload below.
     */
    @Getter
    ProcessState processState;

    @Getter
    @Setter
    Long createdTime;

    @Getter
    @Setter
    Long startedTime;

    @Getter
    @Setter
    Long lastStateTime;

    @Getter
    @Setter
    Long limitTime;

    @Getter
    @Setter
    String resourceRequesterId;

    @Getter
    @Setter
    String name;

    @Getter
    @Setter
    String description;

    @Getter
    @Setter
    int objectVersion;

    //helper method to set process state from its raw name
    public void setProcessState(String processState) {
        // The raw name goes through ProcessState.getState, so callers pass the stored name rather
        // than a ProcessState value.
        this.processState = ProcessState.getState(processState);
    }
}
