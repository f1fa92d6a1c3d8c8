/*
 * Looks up a process definition's name in the XPDL package manager, first by package id and, when
 * that package is not found, by process definition id.
 */
package com.valdador.pwfl.favourites.util;

import com.talrarex.util.XpdlPackageManager;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class ProcessUtils {

    public static String getOriginalProcessName(String processDefId, String packageId) {
        XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
        org.enhydra.shark.xpdl.elements.Package pack = xpdlPackageManager.getPackage(packageId);
        if(pack == null) {
            pack = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);
        }
        WorkflowProcess wp = pack.getWorkflowProcess(processDefId);
        return wp.getName();
    }
}
