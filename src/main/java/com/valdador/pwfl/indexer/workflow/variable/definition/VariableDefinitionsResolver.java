/*
 * Fetches every variable definition of one process definition in a given package version from the
 * shared XpdlPackageManager singleton.
 */
package com.valdador.pwfl.indexer.workflow.variable.definition;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.xpdl.packages.VariableDefinitionValue;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Helper resolver for workflow variable definitions
 */
@Service
public class VariableDefinitionsResolver {
    public List<VariableDefinitionValue> getDefinitions(String packageId, Long packageVersion, String processDefId) {
        // Passes the arguments through as given; an empty list makes the finder return no header
        // or array variables.
        return XpdlPackageManager.getInstance().getAllVariablesForProcess(packageId, packageVersion, processDefId);
    }
}
