/*
 * Decides view access in order: owner or full admin, then a share made directly to the user, then
 * a share to any of the user's groups, returning false when none match or a check throws. The
 * other overloads resolve the view and current user and delegate to that check.
 */
package com.valdador.pwfl.view.service.viewRights;

import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.security.rights.RightService;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class ViewRightsServiceImpl implements ViewRightsService {

    private final UserService userService;
    private final ViewService viewService;
    private final RightService rightService;
    private final ElasticConfig elasticConfig;

    @Override
    public boolean hasRightsToView(Long viewId) {
        // Needs a current UserContext with a user set.
        return hasRightsToView(this.viewService.getView(viewId), UserContext.current().getUser().getUserName());
    }

    @Override
    public boolean hasRightsToView(ViewDto view, String username) {
        return hasRightsToView(String.valueOf(view.getId()), view.getOwnerUsername(), username);
    }

    @Override
    public boolean hasRightsToView(String viewId, String viewOwnerUserName, String username) {

        // Loaded outside the try, so a failure here reaches the caller rather than returning
        // false.
        User user = userService.getUser(username, new String[]{"groups"});
        try {

            // userName jest wlascicielem widoku lub ma uprawnienie admina
            if (user.getUserName().equals(viewOwnerUserName) || this.rightService.hasFullAdminRights(username)) {
                return true;
            }

            // userName ma bezposredni dostep do widoku
            if (CoreTools.isSearchViewShareExists(viewId, username, false)) {
                return true;
            }

            // userName dostep do widoku jest przez grupe
            for (UserGroup group : user.getGroups()) {
                if (CoreTools.isSearchViewShareExists(viewId, group.getName(), true)) {
                    return true;
                }
            }

        } catch (Exception e) {
            // Any failure in the checks, a null user included, counts as no access.
            log.error("Could not check user [{}] rights to view [{}]", username, viewId, e);
            return false;
        }

        return false;
    }

    @Override
    public boolean hasRightsToProcessInView(String processId, String viewOwnerUserName, String username) {

        // Both the indexer config and the system parameter must be on.
        boolean isElasticFeatureConfigured = elasticConfig.isEnabled() && SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED);
        boolean usernameShouldBeChecked = isElasticFeatureConfigured && username.equalsIgnoreCase(viewOwnerUserName);

        // Access is granted unless Elastic is active and the user matches the owner ignoring case;
        // only then does Authorization decide, e.g. owner ADMIN and user admin triggers the
        // process check.
        return !usernameShouldBeChecked || Authorization.hasAccessToProcess(username, processId);
    }
}
