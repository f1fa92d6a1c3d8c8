/*
 * Checks a user view settings form before it is applied, throwing ServiceException at the first
 * invalid field. The simple settings must be null, meaning unchanged, or one of a fixed list of
 * strings. For a global change, each list and the language list also accept IGNORE, and the form
 * must name an existing user or group as its target. The default view must be one the current user
 * can open. The language must be a configured one or default.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserConfigureFormValidator {

    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private UserService userService;
    @Autowired
    private UserSettingsService userSettingsService;

    public void validateUserViewConfigureForm(UserViewConfForm form, boolean isGlobalChange) {
        // A global change adds IGNORE to every list.
        List<String> acceptedValues = isGlobalChange ? Arrays.asList("on", "off", "IGNORE") : Arrays.asList("on", "off");
        List<String> pageSizeValues = isGlobalChange ? Arrays.asList("10", "20", "30", "50", "100", "IGNORE") : Arrays.asList("10", "20", "30", "50", "100");
        List<String> avatarValues = isGlobalChange ? Arrays.asList("avatarOnly", "avatarWithFirstAndLastName", "IGNORE") : Arrays.asList("avatarOnly", "avatarWithFirstAndLastName");
        List<String> supportedLanguages = new ArrayList<>(systemPropertiesHelper.getSupportedLanguagesParameter());
        // The configured languages are copied into a new list, so adding default and IGNORE does
        // not change the helper's list.
        supportedLanguages.add("default");
        if (isGlobalChange) {
            supportedLanguages.add("IGNORE");
            // The target is checked before any setting, so an invalid target is reported first.
            validateResourceForGlobalChange(form);
        }

		validateSettingValue(acceptedValues, form.getEmails());
        validateSettingValue(acceptedValues, form.getNotifs());
        validateSettingValue(acceptedValues, form.getBlockChangeNotifs());
        validateSettingValue(pageSizeValues, form.getPageSize());
        validateSettingValue(avatarValues, form.getTaskAvatar());
        validateSettingValue(avatarValues, form.getViewAvatar());
        if (form.getDefaultView() != null) {
            validateDefaultView(form, isGlobalChange);
        }
        if (form.getLanguage() != null) {
            // The match is exact and case-sensitive. The error message lists every accepted value,
            // including default and, for a global change, IGNORE.
            if (supportedLanguages.stream().noneMatch(listValue -> listValue.equals(form.getLanguage()))) {
                throw new ServiceException(messageHelper.getMessage("Jezyk_nie_jest_wspierany_przez_system") + ". " +
                        messageHelper.getMessage("Wspierane_jezyki", String.join(", ", supportedLanguages)));
            }
        }
    }

	private void validateDefaultView(UserViewConfForm form, boolean isGlobal) {
		// an empty view is not validated for global changes
		if (isGlobal && form.getDefaultView().equals("")) {
			return;
		}
		// Views are looked up for the logged-in user, not for the target user or group of a global
		// change.
		List<DefaultView> defaultUserViews = userSettingsService.getDefaultUserViews(UserContext.current().getUser().getUserName());
		boolean isViewAvailableForUser = defaultUserViews.stream().anyMatch(defaultView -> defaultView.id().equals(form.getDefaultView()));
		if (!isViewAvailableForUser) {
			throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
		}
	}

    private void validateResourceForGlobalChange(UserViewConfForm form) {
        // Fails when exactly one of isGroup and resourceName is null. When both are null, neither
        // branch runs and the target is not checked.
        if (form.getIsGroup() == null && form.getResourceName() != null || form.getIsGroup() != null && form.getResourceName() == null) {
            throw new ServiceException(messageHelper.getMessage("Brak_definicji_uzytkownika_grupy"));
        } else if (StringUtils.isNotBlank(form.getResourceName()) || StringUtils.isNotBlank(form.getIsGroup())) {
            validateSettingValue(Arrays.asList("true", "false"), form.getIsGroup());
            if (form.getIsGroup().equals("true")) {
                UserGroup group = userService.getGroup(form.getResourceName());
                if (group == null) {
                    throw new ServiceException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", form.getResourceName()));
                }
            } else {
                User user = userService.getUser(form.getResourceName());
                if (user == null) {
                    throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_istnieje", form.getResourceName()));
                }
            }
        }
    }

    /**
     * Null means the setting was not sent and is accepted. Membership uses equals, so case
     * matters, and an empty string is rejected.
     */
    private void validateSettingValue(List<String> valueList, String value) {
		if (value == null) {
			return;
		}
        if (!valueList.contains(value)) {
            throw new ServiceException(messageHelper.getMessage("Niepoprawne_wartosci_parametrow"));
        }
    }
}
