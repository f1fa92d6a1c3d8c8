/*
 * Workflow data metadata that also carries its process id.
 */
package com.talrarex.database.workflow.processes;

import com.talrarex.database.workflow.WorkflowDataMeta;

import lombok.Getter;
import lombok.Setter;

public class ProcessDataMeta extends WorkflowDataMeta {
    @Getter
    @Setter
    Long process;
}
