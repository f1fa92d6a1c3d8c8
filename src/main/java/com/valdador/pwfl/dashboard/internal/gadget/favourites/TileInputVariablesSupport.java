/*
 * Turns a dashboard tile gadget's stored input variables into a string map. resolveVariables loads
 * the gadget, checks its hasInputVariables flag, and hands the inputVariables text to the JSON
 * parser. The gadget comes either from the current user's system dashboard or, by numeric id, from
 * the regular dashboard service. A blank id or a flag that is off gives an empty map, and a gadget
 * that cannot be found raises IllegalArgumentException.
 */
package com.valdador.pwfl.dashboard.internal.gadget.favourites;

import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.properties.BooleanProperty;
import com.valdador.plugin.dashboard.gadget.properties.TextProperty;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.process.util.InputVariablesJsonParser;

import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor=@__(@Autowired))
public class TileInputVariablesSupport {

    /**
     * Regular gadgets come from dashboardService by numeric id, while system gadgets come from
     * systemDashboardService looked up for a user.
     */
    private final DashboardService dashboardService;
    private final SystemDashboardService systemDashboardService;
    private final UserService userService;
    private final InputVariablesJsonParser inputVariablesJsonParser;

    public Map<String, String> resolveVariables(String gadgetId, boolean system) {
        if (StringUtils.isBlank(gadgetId)) {
            return Collections.emptyMap();
        }

        Gadget gadget = loadGadget(gadgetId, system);
        Boolean enabled = gadget.getProperty("hasInputVariables", BooleanProperty.class).getValue();
        // Boolean.TRUE.equals treats a null flag value like false, so an unset property gives an
        // empty map instead of a NullPointerException.
        if (!Boolean.TRUE.equals(enabled)) {
            return Collections.emptyMap();
        }
        String raw = gadget.getProperty("inputVariables", TextProperty.class).getValue();
        return inputVariablesJsonParser.parseToMap(raw);
    }

    private Gadget loadGadget(String gadgetId, boolean system) {
        if (system) {
            // System gadgets are found per user, so the user name from the current UserContext is
            // first resolved to a full User, which requires a user in that context.
            User user = userService.getUser(UserContext.current().getUser().getUserName());
            return systemDashboardService.findGadgetForUser(user, gadgetId)
                    .orElseThrow(() -> new IllegalArgumentException(
                            MessageHelper.getMessage("gadget.tile.inputVariables.invalidJson")));
        }

        // Long.valueOf throws NumberFormatException for a non-numeric id such as "abc" before the
        // null check below is reached.
        Gadget gadget = dashboardService.getGadget(Long.valueOf(gadgetId));
        if (gadget == null) {
            throw new IllegalArgumentException(
                    MessageHelper.getMessage("gadget.tile.inputVariables.invalidJson"));
        }
        return gadget;
    }
}
