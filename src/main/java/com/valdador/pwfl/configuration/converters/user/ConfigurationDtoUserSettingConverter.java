/*
 * Exports per-user settings as ConfigurationDtoUserSetting entries with the user name, field name
 * and value. The defaultView setting holds a prefix plus a numeric id. For it, the id is looked up
 * in the supplied document classes, links or user views and replaced by that element's name. The
 * caller passes those lists already loaded, and they are searched linearly for each setting.
 */
package com.valdador.pwfl.configuration.converters.user;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.UserData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUserSetting;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConfigurationDtoUserSettingConverter {

    /**
     * These prefixes mark which kind of element a defaultView value points to. None is a prefix of
     * another, so the order of the checks below does not change the result.
     */
    public static final String DEFAULT_VIEW_DOC_CLASS_PREFIX = "docclass_";
    public static final String DEFAULT_VIEW_LINK_PREFIX = "link_";
    public static final String DEFAULT_VIEW_MY_VIEW_PREFIX = "myview_";

    public static List<ConfigurationDtoUserSetting> convertToDto(List<UserData> settings,
                                                                 List<DocumentClass> docClasses,
                                                                 List<Link> links,
                                                                 List<UserSearchViewTable> views) {
        return settings.stream()
                .map(s -> convertToDto(s, docClasses, links, views))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoUserSetting convertToDto(UserData setting,
                                                           List<DocumentClass> docClasses,
                                                           List<Link> links,
                                                           List<UserSearchViewTable> views) {
        ConfigurationDtoUserSetting dto = new ConfigurationDtoUserSetting();
        dto.setUserName(setting.getUser().getUserName());
        dto.setFieldName(setting.getFieldName());
        // The default view is stored with an id; it is exported with the referenced element's name
        if (dto.getFieldName().equals("defaultView")) {
            if (setting.getFieldValue().startsWith(DEFAULT_VIEW_DOC_CLASS_PREFIX)) {
                // For example, "docclass_42" yields id 42; if a class with id 42 is named Invoice,
                // the value becomes "docclass_Invoice". replace removes every occurrence of the
                // prefix, and a non-numeric remainder makes Long.valueOf throw
                // NumberFormatException.
                Long docClassId = Long.valueOf(setting.getFieldValue().replace(DEFAULT_VIEW_DOC_CLASS_PREFIX, ""));
                Optional<DocumentClass> docClass = docClasses.stream().filter(dc -> dc.getId().equals(docClassId)).findFirst();
                // If no element matches the id, the field value is never set in any of the three
                // branches.
                docClass.ifPresent(d -> dto.setFieldValue(DEFAULT_VIEW_DOC_CLASS_PREFIX + d.getName()));
            } else if (setting.getFieldValue().startsWith(DEFAULT_VIEW_LINK_PREFIX)) {
                Long linkId = Long.valueOf(setting.getFieldValue().replace(DEFAULT_VIEW_LINK_PREFIX, ""));
                Optional<Link> link = links.stream().filter(l -> l.getId().equals(linkId)).findFirst();
                link.ifPresent(l -> dto.setFieldValue(DEFAULT_VIEW_LINK_PREFIX + l.getName()));
            } else if (setting.getFieldValue().startsWith(DEFAULT_VIEW_MY_VIEW_PREFIX)) {
                Long viewId = Long.valueOf(setting.getFieldValue().replace(DEFAULT_VIEW_MY_VIEW_PREFIX, ""));
                Optional<UserSearchViewTable> view = views.stream().filter(v -> v.getId().equals(viewId)).findFirst();
                // Views are matched by id but exported under getViewName.
                view.ifPresent(v -> dto.setFieldValue(DEFAULT_VIEW_MY_VIEW_PREFIX + v.getViewName()));
            } else {
                // Default views without a known prefix pass through unchanged.
                dto.setFieldValue(setting.getFieldValue());
            }
        } else {
            dto.setFieldValue(setting.getFieldValue());
        }
        return dto;
    }
}
