/*
 * Field kinds; isValueBearing is false for GROUP, IMAGE, USER_AVATAR and PROCESS_BUTTON, and true
 * otherwise, null included.
 */
package com.valdador.pwfl.applications.appfield.enums;

public enum FieldType {
    TEXT, NUMBER, MONEY, DATE, DATETIME, SELECT, OBJECT, MULTISELECT, TABLE, FILE, BOOLEAN,
    TEXTAREA, RICHTEXT, GROUP, IMAGE, USER_AVATAR, PROCESS_BUTTON;

    public static boolean isValueBearing(FieldType fieldType) {
        return fieldType != GROUP
                && fieldType != IMAGE
                && fieldType != USER_AVATAR
                && fieldType != PROCESS_BUTTON;
    }
}
