/*
 * Resolves a favourite's stored input variables into a map, but only for a process favourite that
 * points at the given process definition. Favourites of another type, or with no variables, give
 * an empty map. A missing favourite or a definition mismatch throws.
 */
package com.valdador.pwfl.favourites.support;

import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.process.util.InputVariablesJsonParser;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class FavouriteInputVariablesSupport {

    private static final String PROCESS_TYPE = "process";
    private final FavouritesService favouritesService;
    private final InputVariablesJsonParser inputVariablesJsonParser;

    /**
     * The checks run in a fixed order. A null id returns an empty map before any lookup. The type
     * check comes before the parameter check, so a non-process favourite never fails on a
     * definition mismatch. Example: type process, parameter p1 and processDefId p2 throws.
     */
    public Map<String, String> resolveVariables(Long favouriteElementId, String processDefId) {
        if (favouriteElementId == null) {
            return Collections.emptyMap();
        }
        FavouriteElement element = favouritesService.getFavourite(favouriteElementId);
        if (element == null) {
            throw new IllegalArgumentException(MessageHelper.getMessage("gadget.tile.inputVariables.invalidJson"));
        }
        if (!PROCESS_TYPE.equals(element.getType())) {
            return Collections.emptyMap();
        }
        if (!Objects.equals(element.getParameter(), processDefId)) {
            throw new IllegalArgumentException(MessageHelper.getMessage("gadget.tile.inputVariables.invalidJson"));
        }
        // Parsing needs both the flag and non-blank JSON text, so a flagged favourite with blank
        // text still gives an empty map.
        if (!element.isHasInputVariables()) {
            return Collections.emptyMap();
        }
        if (StringUtils.isBlank(element.getInputVariables())) {
            return Collections.emptyMap();
        }
        return inputVariablesJsonParser.parseToMap(element.getInputVariables());
    }
}
