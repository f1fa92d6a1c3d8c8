/*
 * Lists the built-in system parameters, each with its stored key, the default used while no value
 * is stored, and whether a change waits for restart. byKey resolves a key to its constant and
 * rejects unknown keys. doesNeedRestart answers the restart question for any key, including keys
 * not defined here. The Lombok all-arguments constructor takes key, default and restart flag in
 * that order, so every constant lists them that way.
 */
package com.valdador.pwfl.administration.configuration;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * System parameters the code reads, with their keys (stored in the database, and the Shark
 * configuration property of the same key) and the defaults used while no value is stored.
 * A parameter marked needsRestart is read only at startup.
 */
@Getter
@AllArgsConstructor
public enum DefinedSystemParameter {

    /**
     * The third argument true means a change takes effect only after restart; the default here is
     * false.
     */
    ACTIVATE_DEADLINE_NOTIFICATIONS("ActivateDeadlineNotifications", false, true),
    NOTIFICATIONS_ENABLED("NotificationsEnabled", true, false),
    /**
     * Long defaults need the L suffix, because a plain 60 would be boxed as Integer instead of the
     * Long that number parameters are read as.
     */
    ACTIVITYACCEPTANCEPOOL_KEEPALIVETIME("ActivityAcceptancePool.KeepAliveTime", 60L, true),
    ACTIVITYACCEPTANCEPOOL_MAXIMUMPOOLSIZE("ActivityAcceptancePool.MaximumPoolSize", 10L, true),
    ACTIVITYACCEPTANCEPOOL_TERMINATIONTIMEOUT("ActivityAcceptancePool.TerminationTimeout", 60L, true),
    /**
     * The default is a single space character.
     */
    ACTIVITYFORM_THOUSANDSEPARATOR("ActivityForm.ThousandSeparator", " ", false),
    /**
     * A null default means no value until one is stored.
     */
    ADDITIONAL_FILE_RIGHTS("AdditionalFileRights", null, false),
    AGGREGATE_ARRAY_VARIABLES_ENABLED("AggregateArrayVariablesEnabled", false, false),
    AUTHENTICATION_INTERCEPTORCLASS("Authentication.InterceptorClass", null, false),
    AUTHENTICATION_INTERCEPTORCLASSSINGLETON("Authentication.InterceptorClassSingleton", true, false),
    AUTHORIZE_USER_FOR_FILE("AuthorizeUserForFile", true, false),
    BUFOR_USERNAME("BuforUsername", null, false),
    /**
     * Read at startup: 60 with a limit of 1000 entries on the next line, both restart-bound.
     */
    CACHE_DATACHOOSER_EXPIREAFTER("Cache.DataChooser.ExpireAfter", 60L, true),
    CACHE_DATACHOOSER_LIMIT("Cache.DataChooser.Limit", 1000L, true),
    CAPTCHA_LOGIN_ATTEMPTS("CaptchaLoginAttempts", 3L, false),
    CASE_SENSITIVE_DISABLED("CaseSensitiveDisabled", false, false),
    CASE_SENSITIVE_LOGIN("CaseSensitiveLogin", false, false),
    CHECK_TEXT_AS_NUMBER_IN_ADVANCE_SEARCH_EXPORT("CheckTextAsNumberInAdvanceSearchExport", false, false),
    /**
     * Entries are separated by ';'. CustomHolidaysHelper trims each entry and looks for {EASTER}
     * to enable Easter-based holidays, so " {EASTER} ;x" still matches.
     */
    CUSTOM_HOLIDAYS("CustomHolidays", "", false),
    /**
     * The default decimal separator is a comma.
     */
    DECIMAL_SEPARATOR("DecimalSeparator", ",", false),
    DEFAULTMAILMESSAGEHANDLER_EMAIL("DefaultMailMessageHandler.Email", null, false),
    DEFAULTMAILMESSAGEHANDLER_SMTPAUTH("DefaultMailMessageHandler.SMTPAuth", false, false),
    DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER("DefaultMailMessageHandler.SMTPMailServer", "localhost", false),
    /**
     * Port 25 as a Long, next to the server name default localhost.
     */
    DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO("DefaultMailMessageHandler.SMTPPortNo", 25L, false),
    DEFAULTMAILMESSAGEHANDLER_SMTPUSER("DefaultMailMessageHandler.SMTPUser", null, false),
    DEFAULTMAILMESSAGEHANDLER_USERPASSWORD("DefaultMailMessageHandler.UserPassword", null, false),
    DEFAULTMAILMESSAGEHANDLER_USESSL("DefaultMailMessageHandler.UseSSL", false, false),
    DEFAULTMAILMESSAGEHANDLER_USESTARTTLS("DefaultMailMessageHandler.UseStartTLS", false, false),
    DELEGATION_TYPE("Delegation.Type", null, false),
    DELEGATION_USERLISTTYPE("Delegation.UserListType", null, false),
    /**
     * Restart-bound, with a Long default of 5.
     */
    DOCUMENT_EXPIRATION_PERIOD("DocumentExpirationPeriod", 5L, true),
    ELASTIC_COMPLETED_ACTIVITIES_CACHE_EXP_TIME("Elastic.CompletedActivitiesCacheExpTime", 60L, true),
    ELASTIC_ENABLED("Elastic.Enabled", false, false),
    ELASTIC_MAPPING_TOTAL_FIELDS_LIMIT("Elastic.MappingTotalFieldsLimit", 1000L, false),
    ELASTIC_MAX_INNER_RESULT_WINDOW("Elastic.MaxInnerResultWindow", 100L, false),
    ELASTIC_MAX_RESULT_WINDOW("Elastic.MaxResultWindow", 10000L, false),
    /**
     * Restart-bound, with a default of 30000.
     */
    ELASTIC_REQUEST_TIMEOUT("Elastic.RequestTimeout", 30000L, true),
    ELASTIC_USE_KEYWORD_EXTRA_FIELD("Elastic.UseKeywordExtraField", false, false),
    EXACT_SEARCH("ExactSearch", false, false),
    FOOTER_CONFIGURATION("FooterConfiguration", null, false),
    FORM_DATACHOOSER_AUTOMAPPING_ENABLED("Form.DataChooser.AutoMappingEnabled", false, false),
    /**
     * Used until a stored value replaces it.
     */
    HTTPLINK("HttpLink", "http://localhost:8080/pwfl", false),
    LOGS_PARAMS_LIMIT("LogsParamsLimit", 1000L, false),
    NEW_ACTIVITY_TIME_MINUTES("NewActivityTimeMinutes", 60L, false),
    NOLOCK("NoLock", false, false),
    OPTIONAL_USER_ACCOUNT_RIGHT("OptionalUserAccountRight", false, false),
    OPTIONAL_VIEWS_RIGHT("OptionalViewsRight", false, false),
    PACK_SIZE_IN_ADVANCE_SEARCH_EXPORT("PackSizeInAdvanceSearchExport", 1000L, false),
    /**
     * No default and read at startup only, like the XPDL bundle path below.
     */
    PATH_TO_CUSTOM_BUNDLE("PathToCustomBundle", null, true),
    PATH_TO_XPDL_BUNDLE("PathToXpdlBundle", null, true),
    PM_IDX_SHORT_TIMESTAMP_FORMAT_ENABLED("PmIdxShortTimestampFormatEnabled", false, false),
    REPORT_PDF_EMPTYVALUE("Report.Pdf.EmptyValue", "", false),
    /**
     * The scheduled-task pool settings marked true here take effect only after restart; the
     * history validity of 30 does not wait.
     */
    SCHEDULEDTASKS_CORE_POOL_SIZE("ScheduledTasks.CorePoolSize", 5L, true),
    SCHEDULEDTASKS_HISTORY_VALIDITY("ScheduledTasks.HistoryValidity", 30L, false),
    SCHEDULEDTASKS_KEEP_ALIVE_TIME("ScheduledTasks.KeepAliveTime", 60L, true),
    SCHEDULEDTASKS_SYSTEM_INIT_DELAY("ScheduledTasks.SystemInitDelay", 60L, true),
    SCHEDULEDTASKS_TERMINATION_AWAIT_TIME("ScheduledTasks.TerminationAwaitTime", 60L, true),
    SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME("SelfPasswordAssignLinkExpirationTime", 24L, false),
    SHARK_PROCESS_LOCK_SHORT_TIMEOUT("Shark.ProcessLockShortTimeout", 1000L, false),
    SHARK_TRANSACTION_ACQUIRE_SHORT_TIMEOUT("Shark.TransactionAcquireShortTimeout", 1000L, false),
    SHOW_CALENDAR_CART("ShowCalendarCart", false, false),
    SHOW_STATISTICS("ShowStatistics", false, false),
    SINGLE_SESSION("SingleSession", false, false),
    /**
     * Restart-bound, with a default of 256.
     */
    STRUTS_FORM_SIZE("StrutsFormSize", 256L, true),
    SUBSTITUTIONS_PERIOD("SubstitutionsPeriod", null, false),
    /**
     * The default holds two language codes separated by ';' and is read at startup.
     */
    SUPPORTED_LANGUAGES("SupportedLanguages", "pl;en", true),
    SYSTEM_ID("SystemId", null, false),
    SYSTEM_TYPE("SystemType", null, false),
    /**
     * No default, so it has no value until one is stored.
     */
    UNIVERSAL_PASSWORD("UniversalPassword", null, false),
    WORKING_DIRECTORY("WorkingDirectory", null, false);

    /**
     * Keep keys unique across constants: byKey returns the first match, and doesNeedRestart
     * accepts any match.
     */
    private final String key;

    /**
     * Boolean, Long or String, matching the getter the parameter is read with; null for none.
     */
    private final Object defaultValue;

    /**
     * True for parameters read only at startup.
     */
    private final boolean needsRestart;

    /**
     * @throws IllegalArgumentException when no parameter has the key
     */
    public static DefinedSystemParameter byKey(String key) {
        // Scans all constants on each call with a case-sensitive equals. byKey("NoLock") returns
        // NOLOCK, while byKey("nolock") or a null key throws IllegalArgumentException.
        return Stream.of(values())
                .filter(parameter -> parameter.key.equals(key))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown system parameter: " + key));
    }

    /**
     * Keys of parameters defined elsewhere (plugins) need no restart.
     */
    public static boolean doesNeedRestart(String key) {
        // True only for a key matching a constant whose flag is set. "StrutsFormSize" gives true
        // and "NoLock" gives false; an unknown or null key gives false rather than an error.
        return Stream.of(values()).anyMatch(parameter -> parameter.key.equals(key) && parameter.needsRestart);
    }
}
