/*
 * Picks the package that holds a process definition. A caller-supplied package id wins, and the
 * Shark package manager is asked only when none is given.
 */
package com.valdador.pwfl.administration.processNotifications.support;

import com.talrarex.util.SharkFunctions;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ProcessDefinitionPackageResolver {

    public String resolve(String processDefId, String processPackageId) {
        // A null, empty or whitespace-only id counts as absent, which triggers the lookup by
        // process definition id.
        if (StringUtils.isNotBlank(processPackageId)) {
            return processPackageId;
        } else {
            return SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
        }
    }
}
