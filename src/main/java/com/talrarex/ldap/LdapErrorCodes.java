/*
 * Maps LDAP error message text to an enum constant. A detailed code is taken after the last "data"
 * token; without one, the general code between "error code" and the next "-" is used. That code is
 * matched against each constant's message key, with UNKNOWN as the fallback.
 */
package com.talrarex.ldap;

import lombok.Getter;

@Getter
public enum LdapErrorCodes {
    LDAP_525("LDAP_ERROR_CODE_525"),
    LDAP_52e("LDAP_ERROR_CODE_52e"),
    LDAP_530("LDAP_ERROR_CODE_530"),
    LDAP_531("LDAP_ERROR_CODE_531"),
    LDAP_532("LDAP_ERROR_CODE_532"),
    LDAP_533("LDAP_ERROR_CODE_533"),
    LDAP_701("LDAP_ERROR_CODE_701"),
    LDAP_773("LDAP_ERROR_CODE_773"),
    LDAP_775("LDAP_ERROR_CODE_775"),
    LDAP_53("LDAP_ERROR_CODE_53"),

    LDAP_PASSWORD_EXPIRES_SOON("LDAP_PASSWORD_EXPIRES_SOON"),
    UNKNOWN("LDAP_ERROR_CODE_UNKNOWN");

    private String errorMessage;

    LdapErrorCodes(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public static LdapErrorCodes extractCodeFromErrorMessage(String msg) {
        String code = extractCodeFromString(msg);

        return findErrorCode(code);
    }

    private static String extractCodeFromString(String msg) {
        String errorCode = extractDetailedCode(msg);

        // no detailed code, fall back to the general LDAP error code
        if (errorCode.equals("0")) {
            errorCode = extractGeneralCode(msg);
        }

        return errorCode;
    }

    private static String extractDetailedCode(String msg) {
        int dataIndex = msg.lastIndexOf("data");
        if (dataIndex == -1) {
            return "0";
        }
        // For "data 52e, v2580", substring starts one past the space after "data" and ends at the
        // comma, giving "52e"; if neither a comma nor "]" follows, the end index is -1 and
        // substring throws.
        int firstIndexOfCode = dataIndex + 4;
        int lastIndexOfCode = getLastIndexOfDetailedErrorCode(msg, firstIndexOfCode);

        return msg.substring(firstIndexOfCode + 1, lastIndexOfCode).trim();
    }

    private static int getLastIndexOfDetailedErrorCode(String msg, int firstIndexOfCode) {
        int lastIndexOfCode = msg.indexOf(",", firstIndexOfCode);

        if (lastIndexOfCode == -1) {
            lastIndexOfCode = msg.indexOf("]", firstIndexOfCode);
        }

        return lastIndexOfCode;
    }

    private static String extractGeneralCode(String msg) {
        // For "error code 49 - Invalid Credentials" this yields "49", which has no constant, so
        // the result is UNKNOWN.
        int firstIndexOfCode = msg.indexOf("error code") + 10;
        int lastIndexOfCode = msg.indexOf("-", firstIndexOfCode);

        return msg.substring(firstIndexOfCode + 1, lastIndexOfCode).trim();
    }

    /**
     * Matching is case-sensitive, and only keys carrying the LDAP_ERROR_CODE_ prefix can match, so
     * LDAP_PASSWORD_EXPIRES_SOON is never returned here.
     */
    private static LdapErrorCodes findErrorCode(String code) {
        for (LdapErrorCodes error : LdapErrorCodes.values()) {
            // Matching is by the full message key built from the code.
            if (error.getErrorMessage().equals("LDAP_ERROR_CODE_" + code)) {
                return error;
            }
        }

        return UNKNOWN;
    }
}
