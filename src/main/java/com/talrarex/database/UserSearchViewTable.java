/*
 * Holds one user's saved search view: its name, description, access level, source, owner, stored
 * values and display options. Lombok generates the getters, setters, builder and all-args
 * constructor. The string setter and toEntity both turn text into a ViewAccessLevel by
 * upper-casing it. Equality and hashing rest on the id alone, so saved views with the same id are
 * interchangeable, and unsaved ones fall back to object identity.
 */
package com.talrarex.database;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.UserSearchViewTranslation;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@AllArgsConstructor
@Builder
public class UserSearchViewTable {

    public static final String JOIN_TRANSLATIONS = "translations";
    public static final String NAME_COLUMN_NAME = "viewname";
    public static final String DESC_COLUMN_NAME = "viewdescr";

    private Long id;

    private String viewName;


    private String viewDescr;


    private ViewAccessLevel accessLevel;


    private String source;


    private String userName;

    private String values;

    private String showFormOnResult;
    private String acceptManyTasks;
    private String acceptFromAllPages;
    private String showSearchResultOnResult;
    private DivanteIcon iconName = DivanteIcon.WINDOWS;
    private DivanteColor iconColor = DivanteColor.BLUE;

    private List<UserSearchViewTranslation> translations;
    private String searchFormModel;
    private boolean showOnlyLatestActivityDetails;
    private boolean enableDocumentZipExport;

    /**
     * Leaves every field null except the icon defaults and the two booleans, which start false.
     */
    public UserSearchViewTable() {

    }

    /**
     * Builds an instance carrying only an id; it equals any other view with the same id, whatever
     * its other fields hold.
     */
    public UserSearchViewTable(Long id) {
        this.id = id;
    }

    public UserSearchViewTable(String viewName, String viewDescr,
                               ViewAccessLevel accessLevel, String source,
                               String userName, String values) {
        this.viewName = viewName;
        this.viewDescr = viewDescr;
        this.accessLevel = accessLevel;
        this.source = source;
        this.userName = userName;
        this.values = values;
    }

    /**
     * A null accessLevel makes the switch throw NullPointerException before any case is tried.
     */
    public String getAccessLevelName() {
        switch (accessLevel) {
            case PRIVATE:
                return "Prywatny";
            case PUBLIC:
                return "Publiczny";

            default:
                throw new IllegalStateException(MessageHelper.getMessage("Nieznany_poziom_dostepu_widoku"));
        }
    }

    public void setAccessLevel(ViewAccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * Case-insensitive: "public" and "Public" both give PUBLIC. Unknown text throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public void setAccessLevel(String accessLevel) {
        this.accessLevel = ViewAccessLevel.valueOf(accessLevel.toUpperCase());
    }

    public String getSourceName() {
        // compareTo returns 0 only on an exact, case-sensitive match, so "SearchProcess" is
        // returned unchanged. A null source throws NullPointerException.
        if (source.compareTo("searchProcess") == 0) {
            return MessageHelper.getMessage("Wyszukiwanie_procesow");
        } else {
            return source;
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here.
        if (!(obj instanceof UserSearchViewTable)) {
            return false;
        }

        UserSearchViewTable userView = (UserSearchViewTable) obj;

        // An unsaved view equals only itself, matching its identity hash code.
        if (this.getId() == null) {
            return false;
        }

        // Saved views are equal by id alone. Both ids go through String.valueOf before comparing.
        return StringUtils.equals(String.valueOf(this.getId()), String.valueOf(userView.getId()));
    }

    @Override
    public int hashCode() {
        // Without an id, this falls back to the identity hash so it stays consistent with equals,
        // which only matches the same object.
        if (this.getId() == null) {
            return super.hashCode();
        }
        return this.getId().hashCode();
    }

    // converts a ViewDto to UserSearchViewTable
    public static UserSearchViewTable toEntity(ViewDto dto) {
        // Copies only the id, name, description, access level, source and owner; the other fields
        // keep their builder defaults.
        return builder()
                .id(dto.getId())
                .viewName(dto.getName())
                .viewDescr(dto.getDescription())
                .accessLevel(ViewAccessLevel.valueOf(dto.getAccessLevel().toUpperCase()))
                .source(dto.getSource())
                .userName(dto.getOwnerUsername())
                .build();
    }

}
