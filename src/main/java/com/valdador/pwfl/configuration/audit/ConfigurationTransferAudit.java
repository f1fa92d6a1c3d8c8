package com.valdador.pwfl.configuration.audit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what one configuration import changed, per element type, as audit parameters.
 */
public class ConfigurationTransferAudit {

    /**
     * Sections and elements of the configuration tree named in the import audit.
     */
    public enum ElementType {
        GROUPS,
        DOMAINS,
        USERS,
        POSITIONS,
        ORG_UNITS,
        DEVICES,
        DIRECTORIES,
        DOC_CLASSES,
        LINKS,
        PROCESSES_DOCUMENT_VIEWS,
        PROCESSES_FIELDS,
        PROCESSES_HEADER_FIELDS,
        PROCESSES_NOTIFICATIONS,
        PROCESSES_REPLACEMENTS,
        PROCESSES_RIGHTS,
        PROCESSES_SETTINGS,
        PROCESSES_TEMPLATES,
        SUBSTITUTIONS,
        VIEWS_PRIVATE,
        VIEWS_PUBLIC,
        DASHBOARDS,
        SCHEDULED_TASKS,
        SYSTEM_TRANSLATIONS,
        CUSTOM_TRANSLATIONS,
        CONFIG_TRANSLATIONS,
        PASSWORD_POLICIES,
        PASSWORD_GLOBAL_POLICY,
        ASSIGNED_PASSWORD_PROFILES,
        CALENDAR_RESOURCE_GROUPS,
        CALENDAR_RESOURCES,
        USER_CALENDARS,
        VIEW_CALENDARS,
        PROCESS_CALENDARS,
        EXTERNAL_CALENDARS,
        CALENDAR_SETS
    }

    private final Map<String, List<String>> elements = new LinkedHashMap<>();

    /**
     * Records the element under its section; the same name may be recorded more than once.
     */
    public void addElement(String type, String element) {
        elements.computeIfAbsent(type, key -> new ArrayList<>()).add(element);
    }

    public void addElement(ElementType type, String element) {
        addElement(type.name(), element);
    }

    /**
     * Records that the section was imported as a whole, with no element names.
     */
    public void addElement(ElementType type) {
        elements.computeIfAbsent(type.name(), key -> new ArrayList<>());
    }

    /**
     * One audit parameter per section: the names recorded for it joined by ", ".
     */
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new LinkedHashMap<>();
        elements.forEach((type, names) -> parameters.put(type, String.join(", ", names)));
        return parameters;
    }
}
