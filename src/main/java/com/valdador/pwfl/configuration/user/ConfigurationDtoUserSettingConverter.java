/*
 * Exports per-user setting records as a user name, a field name and a value. Most values pass
 * through unchanged. A defaultView value that holds an archive resource id behind one of three
 * prefixes is rewritten to use that resource's name. The name is looked up in the document class,
 * link or saved-view list that the caller supplies, and the list overload passes the same lists
 * for every setting.
 */
package com.valdador.pwfl.configuration.user;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.UserData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUserSetting;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

class ConfigurationDtoUserSettingConverter {


    /**
     * Each prefix tells which lookup list the id after it refers to.
     */
    public static final String DEFAULT_VIEW_DOC_CLASS_PREFIX = "docclass_";
    public static final String DEFAULT_VIEW_LINK_PREFIX = "link_";
    public static final String DEFAULT_VIEW_MY_VIEW_PREFIX = "myview_";

    public static List<ConfigurationDtoUserSetting> convertToDto(List<UserData> settings,
            List<DocumentClass> docClasses, List<Link> links,
            List<UserSearchViewTable> views) {
        return settings.stream()
                .map(s -> convertToDto(s, docClasses, links, views))
                .collect(Collectors.toList());
    }

    // Default View refers to an Archive resource by id; the id is converted to the resource name.
    public static ConfigurationDtoUserSetting convertToDto(UserData setting, List<DocumentClass> docClasses,
            List<Link> links,
            List<UserSearchViewTable> views) {
        ConfigurationDtoUserSetting dto = new ConfigurationDtoUserSetting();
        dto.setUserName(setting.getUser().getUserName());
        dto.setFieldName(setting.getFieldName());
        // equals is called on the field name, so a setting with a null field name throws
        // NullPointerException here.
        if (dto.getFieldName().equals("defaultView")) {
            if (setting.getFieldValue().startsWith(DEFAULT_VIEW_DOC_CLASS_PREFIX)) {
                // replace strips every occurrence of the prefix, then Long.valueOf parses the
                // rest; for example, docclass_42 becomes 42. A non-numeric remainder throws
                // NumberFormatException.
                Long docClassId = Long.valueOf(
                        setting.getFieldValue().replace(DEFAULT_VIEW_DOC_CLASS_PREFIX, ""));
                Optional<DocumentClass> docClass = docClasses.stream()
                        .filter(dc -> dc.getId().equals(docClassId))
                        .findFirst();
                // If class 42 is named Contracts, the value becomes docclass_Contracts. If no
                // class has that id, no value is set, so the DTO does not keep the raw id.
                docClass.ifPresent(
                        d -> dto.setFieldValue(DEFAULT_VIEW_DOC_CLASS_PREFIX + d.getName()));
            } else if (setting.getFieldValue().startsWith(DEFAULT_VIEW_LINK_PREFIX)) {
                Long linkId = Long.valueOf(
                        setting.getFieldValue().replace(DEFAULT_VIEW_LINK_PREFIX, ""));
                Optional<Link> link = links.stream()
                        .filter(l -> l.getId().equals(linkId))
                        .findFirst();
                link.ifPresent(l -> dto.setFieldValue(DEFAULT_VIEW_LINK_PREFIX + l.getName()));
            } else if (setting.getFieldValue().startsWith(DEFAULT_VIEW_MY_VIEW_PREFIX)) {
                Long viewId = Long.valueOf(
                        setting.getFieldValue().replace(DEFAULT_VIEW_MY_VIEW_PREFIX, ""));
                // Saved views are matched by id and exported by their view name. Like the other
                // two branches, the value is left unset when no view matches.
                Optional<UserSearchViewTable> view = views.stream()
                        .filter(v -> v.getId().equals(viewId))
                        .findFirst();
                view.ifPresent(
                        v -> dto.setFieldValue(DEFAULT_VIEW_MY_VIEW_PREFIX + v.getViewName()));
            } else {
                // A defaultView value with none of the three prefixes is copied unchanged.
                dto.setFieldValue(setting.getFieldValue());
            }
        } else {
            dto.setFieldValue(setting.getFieldValue());
        }
        return dto;
    }
}
