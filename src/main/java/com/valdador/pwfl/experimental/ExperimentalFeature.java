package com.valdador.pwfl.experimental;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * In this enum are placed information on features, which can be tested in application.
 * Be careful with deleting enums of feature, because they can be placed in external properties files
 */
@Getter
@AllArgsConstructor
public enum ExperimentalFeature {

    /**
     * This feature changes values in table JBPM_FORMVARIABLE after performing document tasks.
     */
    OFFICE_CONVERTER_FIX("officeConverterFix"),

    /**
     * This feature serializes XPDL to HSQLDB as blob object.
     * This makes possibility to archive processes if database is bigger.
     * Without feature enabled, there can be a huge memory consumption while process is being deployed.
     */
    OPTIMIZED_XPDL_PACKAGE("optimizedXpdlPackage", true),

    /**
     * This feature provides checking of output variables in technical task plugins.
     * Without feature output mapping is written to database instead of local application variables.
     */
    MAINTENANCE_MODE("maintenanceMode", true),

    /**
     * Provides new page for simulation process.
     */
    SHARK_SIMULATION("sharkSimulation"),

    /**
     * Global Lock for Core test process instances.
     */
    DISTRIBUTED_LOCK_MASTER("distributedLockMaster"),

    /**
     * Enables lock for scheduled upgrade operations.
     */
    DISTRIBUTED_UPGRADER_LOCK("distributedUpgraderLock"),

    /**
     * Enables lock for executing requests to Simple XML interface.
     */
    DISTRIBUTED_XML_INTERFACE("distributedXmlInterface"),

    /**
     * Enables redis lock
     */
    REDIS("redis"),

    /**
     * Enables plus_4-plugin-resources plugin
     */
    DISTRIBUTED_PLUGIN_FRAMEWORK("distributedPluginFramework"),

    /**
     * Enables restriction to certain scheduled classes
     */
    RESTRICTED_SCHEDULED_TASK_CLASSES("restrictedScheduledTaskClasses", true),

    /**
     * Enables restriction to thread resources
     */
    RESTRICTED_THREAD_RESOURCES("restrictedThreadResources"),


    /**
     * Enable/disable Applications module with navigation items in the left side menu
     */
    APPLICATIONS("applications"),

    /**
     * Enables the asynchronous reader of the Elasticsearch indexing queue
     */
    ELASTIC("elastic"),

    /**
     * Enables the system dashboard templates of the new dashboard
     */
    NEW_DASHBOARD("newDashboard"),

    /**
     * Enable/disable searchable data-chooser for variables
     */
    DATA_CHOOSER_SEARCH_VARIABLE("dataChooserSearchVariable");

    /**
     * Keys must be unique, because lookups take the first constant whose key matches.
     */
    private final String key;
    /**
     * A boxed Boolean is unboxed by hasFeature, so a null passed to the two-argument constructor
     * would throw NullPointerException there.
     */
    private final Boolean defaultValue;

    /**
     * Features made with only a key are disabled unless the properties file enables them.
     */
    ExperimentalFeature(String key) {
        this.key = key;
        this.defaultValue = false;
    }
}
