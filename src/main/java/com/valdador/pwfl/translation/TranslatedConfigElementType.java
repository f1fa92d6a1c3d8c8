/*
 * Lists the kinds of configuration elements that translations can be attached to, from document
 * classes and views to calendar types.
 */
package com.valdador.pwfl.translation;

public enum TranslatedConfigElementType {

    DOCUMENT_CLASS,
    DOCUMENT_CLASS_INDEX,
    VIEW,
    LINK,
    LINK_INDEX,
    POSITION,
    ORGANIZATIONAL_UNIT,
    REPORT,
    PASSWORD_POLICY_PROFILE,
    EMAIL_SUBJECT,
    SCHEDULED_TASK_CATEGORY,
    PROCESS_ABBREVIATION,
    USER_DASHBOARD,
    USER_CALENDAR,
    VIEW_CALENDAR,
    CALENDAR_RESOURCE,
    CALENDAR_RESOURCE_GROUP,
    PROCESS_CALENDAR,
    EXTERNAL_CALENDAR
}
