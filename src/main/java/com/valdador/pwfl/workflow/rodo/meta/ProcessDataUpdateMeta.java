/*
 * Bundles package and process identifiers with a process state, with Lombok-generated accessors.
 */
package com.valdador.pwfl.workflow.rodo.meta;

import com.valdador.pwfl.workflow.process.ProcessState;

import lombok.Data;

@Data
public class ProcessDataUpdateMeta {

    private String packageId;
    private String packageVersion;
    private String processId;
    private Long processObjectId;
    private String processDefId;

    private ProcessState processState;

    /**
     * State is set only from text, converted by ProcessState.getState.
     */
    public void setProcessState(String rawState) {
        this.processState = ProcessState.getState(rawState);
    }
}
