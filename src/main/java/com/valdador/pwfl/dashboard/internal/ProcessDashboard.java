/*
 * Specializes a system dashboard for one process definition. Its id is made unique per definition,
 * and its name and description are resolved with the process definition id passed as the message
 * argument. Example: id "tasks" with processDefId "42" yields "tasks#42".
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.i18n.MessageHelper;

import lombok.Getter;

@Getter
public class ProcessDashboard extends SystemDashboard {

    private String processDefId;

    public ProcessDashboard(String id, String nameTranslationKey, String descriptionTranslationKey, String processDefId) {
        super(id, nameTranslationKey, descriptionTranslationKey);
        // the id is unique per process definition: "<id>#<processDefId>"
        this.id = String.format("%s#%s", id, processDefId);
        this.processDefId = processDefId;
    }

    @Override
    public String getName() {
        return MessageHelper.getMessage(nameTranslationKey, new Object[]{processDefId});
    }

    @Override
    public String getDescription() {
        return MessageHelper.getMessage(descriptionTranslationKey, new Object[]{processDefId});
    }

    @Override
    public void addGadget(SystemDashboardGadget systemDashboardGadget) {
        systemDashboardGadget.setSystemDashboard(this);
        gadgets.add(systemDashboardGadget);
    }

    @Override
    public String toString() {
        // The suffix tells this apart from SystemDashboard.toString, which appends "(system)".
        return String.format("%s (process)", getName());
    }

}
