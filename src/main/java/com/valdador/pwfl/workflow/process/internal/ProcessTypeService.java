/*
 * Builds ProcessType descriptors from the deployed process definitions, either for chosen
 * definition ids or for all of them.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;

public interface ProcessTypeService {

    List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds);

    List<ProcessType> getAllProcessTypes(boolean allVersions);

}
