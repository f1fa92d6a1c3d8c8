/*
 * Holds a dashboard that is defined by the system rather than stored per user, with a fixed id and
 * translation keys that are resolved to text on each getName or getDescription call. Its gadgets
 * are kept in an ordered list. Gadgets are attached through addGadget, which also gives each
 * gadget its back-reference to this dashboard.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class SystemDashboard implements Dashboard {

    protected String id;
    protected String nameTranslationKey;
    protected String descriptionTranslationKey;
    /**
     * The order of insertion defines the index that getGadget uses.
     */
    protected List<SystemDashboardGadget> gadgets = new ArrayList<>();

    public SystemDashboard(String id, String nameTranslationKey, String descriptionTranslationKey) {
        this.id = id;
        this.nameTranslationKey = nameTranslationKey;
        this.descriptionTranslationKey = descriptionTranslationKey;
    }

    @Override
    public String getName() {
        return MessageHelper.getMessage(nameTranslationKey);
    }

    @Override
    public String getDescription() {
        return MessageHelper.getMessage(descriptionTranslationKey);
    }

    @Override
    public SystemDashboardGadget[] getGadgets() {
        // Returns a new array, so callers cannot change the list through it.
        return this.gadgets.toArray(new SystemDashboardGadget[this.gadgets.size()]);
    }

    // the id is treated as the gadget's index in the list
    @Override
    public Gadget getGadget(Long id) {
        // Example: id 0 returns the first gadget added. An id past the end throws
        // IndexOutOfBoundsException, and an id beyond int range throws ArithmeticException.
        return this.gadgets.get(Math.toIntExact(id));
    }

    public void addGadget(SystemDashboardGadget systemDashboardGadget) {
        systemDashboardGadget.setSystemDashboard(this);
        gadgets.add(systemDashboardGadget);
    }

    @Override
    public String toString() {
        return String.format("%s (system)", getName());
    }

}
