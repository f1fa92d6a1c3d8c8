/*
 * Converts saved search views between their database entity and the configuration DTO, one item or
 * a whole list at a time. Both directions copy the same view fields. Only the entity direction
 * fills in defaults, for icon color and icon name. The list-to-DTO method sorts its result, while
 * the list-to-entity method keeps the input order.
 */
package com.valdador.pwfl.configuration.converters.view;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class ConfigurationDtoViewConverter {

    /**
     * Each entity is converted first, and the list is then ordered by the DTO's metadata display
     * value, so the order depends on what the DTO sets there rather than on an entity field.
     */
    public static List<ConfigurationDtoView> convertToDto(List<UserSearchViewTable> views){
        return views.stream()
                .map(ConfigurationDtoViewConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoView convertToDto(UserSearchViewTable view) {
        // Name, access level and user name go through the constructor and the rest are copied by
        // setters; color and icon are passed on as they are, null included.
        ConfigurationDtoView dto = new ConfigurationDtoView(view.getViewName(),view.getAccessLevel(), view.getUserName());
        dto.setViewDescr(view.getViewDescr());
        dto.setSource(view.getSource());
        dto.setValues(view.getValues());
        dto.setShowFormOnResult(view.getShowFormOnResult());
        dto.setAcceptManyTasks(view.getAcceptManyTasks());
        dto.setAcceptFromAllPages(view.getAcceptFromAllPages());
        dto.setShowSearchResultOnResult(view.getShowSearchResultOnResult());
        dto.setColor(view.getIconColor());
        dto.setIcon(view.getIconName());
        dto.setSearchFormModel(view.getSearchFormModel());
        dto.setShowOnlyLatestActivityDetails(view.isShowOnlyLatestActivityDetails());
        return dto;
    }

    public static List<UserSearchViewTable> convertToEntity(List<ConfigurationDtoView> dto) {
        return dto.stream()
                .map(ConfigurationDtoViewConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static UserSearchViewTable convertToEntity(ConfigurationDtoView dto) {
        UserSearchViewTable view = new UserSearchViewTable();
        view.setViewName(dto.getViewName());
        view.setViewDescr(dto.getViewDescr());
        view.setAccessLevel(dto.getAccessLevel());
        view.setSource(dto.getSource());
        view.setUserName(dto.getUserName());
        view.setValues(dto.getValues());
        view.setShowFormOnResult(dto.getShowFormOnResult());
        view.setAcceptManyTasks(dto.getAcceptManyTasks());
        view.setAcceptFromAllPages(dto.getAcceptFromAllPages());
        view.setShowSearchResultOnResult(dto.getShowSearchResultOnResult());
        // A DTO without a color or icon yields BLUE and WINDOWS on the entity, so a DTO with a
        // null color comes back from a round trip with BLUE instead of null.
        view.setIconColor(ObjectUtils.defaultIfNull(dto.getColor(), DivanteColor.BLUE));
        view.setIconName(ObjectUtils.defaultIfNull(dto.getIcon(), DivanteIcon.WINDOWS));
        view.setSearchFormModel(dto.getSearchFormModel());
        view.setShowOnlyLatestActivityDetails(dto.isShowOnlyLatestActivityDetails());
        return view;
    }
}
