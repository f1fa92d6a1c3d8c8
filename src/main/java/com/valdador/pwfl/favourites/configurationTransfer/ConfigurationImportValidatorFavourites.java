/*
 * Checks, before a configuration import, that each view referenced from a selected favourites set
 * can be found. When the favourites section is selected, validate reads the base's views once and
 * walks each selected set's view elements. It returns one error for each element whose view is not
 * found in either place: among the views selected in the imported configuration (same name, owned
 * by the named user or by "admin"), or as any view with that name already in the base. Elements of
 * other types are not checked. A view value that does not split into name and owner throws instead
 * of producing an error.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import static com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult.error;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoElement;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.view.ViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ConfigurationImportValidatorFavourites implements ConfigurationElementTransferValidator {

    /**
     * Source of the views already in the base.
     */
    private final ViewService viewService;
    /**
     * Turns the message key and its arguments into the error text.
     */
    private final MessageHelperBean messageHelper;

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        // An unselected favourites section yields no results at all, whatever its sets contain.
        if (!config.getFavourites().getMetadata().isSelected()) {
            return List.of();
        }

        // Fetched once and shared by all sets and elements.
        val viewsInBase = viewService.getViews(ViewFetchType.ALL);

        // Unselected sets are skipped, and the results of all selected sets are joined into one
        // list.
        return config.getFavourites().getList().stream()
                .filter(set -> set.getMetadata().isSelected())
                .flatMap(set -> validateSet(config, set, viewsInBase).stream())
                .toList();
    }

    private List<ConfigurationElementTransferValidatorResult> validateSet(ConfigurationDtoRoot config, ConfigurationDtoSet set, List<ViewDto> viewsInBase) {
        return set.getElements().getList().stream()
                .filter(this::isViewElement)
                .map(element -> validateElement(config, set, element, viewsInBase))
                .flatMap(Collection::stream)
                .toList();
    }

    private boolean isViewElement(ConfigurationDtoElement element) {
        return ConfigurationDtoElementConverter.SET_ELEMENT_TYPE_VIEW.equals(element.getType());
    }

    private List<ConfigurationElementTransferValidatorResult> validateElement(ConfigurationDtoRoot config, ConfigurationDtoSet set, ConfigurationDtoElement element, List<ViewDto> viewsInBase) {
        val parts = parseViewParameter(element);
        val viewName = parts[0];
        val userName = parts[1];

        // Nothing is reported when the view can be resolved.
        if (viewExists(config, viewsInBase, viewName, userName)) {
            return List.of();
        }

        // The message receives the view name, the owner and the set name as its arguments, in that
        // order.
        val errorMessage = messageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_SET_VIEW_NOT_EXIST", new Object[]{viewName, userName, set.getName()});
        return List.of(error(errorMessage));
    }

    private boolean viewExists(ConfigurationDtoRoot config, List<ViewDto> viewsInBase, String viewName, String userName) {
        // The imported configuration is checked first, and the base list is searched only when the
        // configuration has no match.
        return existsInConfig(config, viewName, userName) || existsInBase(viewsInBase, viewName);
    }

    /**
     * The owner is not compared here, so a view of that name owned by anyone in the base is
     * enough.
     */
    private static boolean existsInBase(List<ViewDto> viewsInBase, String viewName) {
        return viewsInBase.stream().anyMatch(view ->
                Objects.equals(view.getName(), viewName)
        );
    }

    private static boolean existsInConfig(ConfigurationDtoRoot config, String viewName, String userName) {
        // Only views selected for import count, and one owned by "admin" with the same name is
        // accepted for any user.
        return config.getSelectedViews().stream().anyMatch(view ->
                Objects.equals(view.getViewName(), viewName) &&
                        (Objects.equals(view.getUserName(), userName) || "admin".equals(view.getUserName()))
        );
    }

    private static String[] parseViewParameter(ConfigurationDtoElement element) {
        val parts = element.getParameter().split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
        // A value with other than two parts throws PluginsException, which ends the whole
        // validation rather than adding an error. The separator is used as a regular expression by
        // String.split.
        if (parts.length != 2) {
            throw new PluginsException("Wrong view id " + element.getParameter() + " in set element " + element.getName());
        }
        return parts;
    }
}
