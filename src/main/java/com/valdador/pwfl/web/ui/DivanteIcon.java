package com.valdador.pwfl.web.ui;

/**
 * Icons of the user interface icon font, by CSS code.
 */
public enum DivanteIcon implements Icon {

    CALENDAR("calendar"),
    CHECK_SYMBOL("check-symbol"),
    DASHBOARD("dashboard"),
    DOCUMENT("document"),
    DOCUMENT2("document2"),
    EXCLAMATION_CIRCLE("exclamation-circle"),
    FOLDER("folder"),
    FOLDER_PLUS("folder-plus"),
    GIT_PULL_REQUEST("git-pull-request"),
    GLOBE("globe"),
    LEAF("leaf"),
    LEFT_UP("left-up"),
    REPORT("report"),
    RIGHT_DOWN("right-down"),
    SEND("send"),
    STAR("star"),
    TIME("time"),
    WINDOWS("windows");

    private final String code;

    DivanteIcon(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * The icon of the code; null for null.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static DivanteIcon fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (DivanteIcon icon : values()) {
            if (icon.code.equals(code)) {
                return icon;
            }
        }
        throw new IllegalArgumentException("Unknown icon: " + code);
    }
}
