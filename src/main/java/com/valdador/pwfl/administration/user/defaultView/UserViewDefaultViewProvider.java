/*
 * Builds default views for the user's saved search views: a My views header at order 10000,
 * followed by one entry per view. Views are the user's own ones from ViewService merged with
 * public ones from CoreTools, gathered into a set.
 */
package com.valdador.pwfl.administration.user.defaultView;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.CoreTools;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.ViewService;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class UserViewDefaultViewProvider implements DefaultViewProvider {

    private static final int VIEWS_ORDER = 10000;

    private final ViewService viewService;
    private final MessageHelperBean messageHelper;

    @Override
    public List<DefaultView> getDefaultViewsForUser(String userId) {
        Set<UserSearchViewTable> userViews = getUserViews(userId);
        if (userViews.isEmpty()) {
            // With no views, not even the header is returned.
            return List.of();
        }

        List<DefaultView> defaultViews = new LinkedList<>();
        defaultViews.add(new DefaultView("myviews", messageHelper.getMessage("Moje_widoki"),
                "WorkflowViews.do", VIEWS_ORDER));

        // Orders run 10001, 10002 and so on, but they follow the HashSet's iteration order, which
        // is not the order the views were loaded in.
        int counter = 1;
        for (UserSearchViewTable userView: userViews) {
            // A fresh random searchId is made on every call, so the same view gets a different
            // link each time.
            defaultViews.add(new DefaultView("myview_" + userView.getId(),
                    viewService.getViewTranslation(userView.getId(), TranslatedFieldType.NAME),
                    String.format("AdvanceProcessSearchView.do?viewId=%s&searchId=%s", userView.getId(), UUID.randomUUID()),
                    VIEWS_ORDER + counter, 1));
            counter++;
        }

        return defaultViews;
    }

    private Set<UserSearchViewTable> getUserViews(String userId) {
        List<UserSearchViewTable> userViews = viewService.getMyViewsForUser(userId)
                .stream()
                .map(UserSearchViewTable::toEntity)
                .collect(Collectors.toList());

        List<UserSearchViewTable> publicUserViews = CoreTools.getAllUserSearchViewsForUserWithType(userId, "public");
        // A null public list is skipped, leaving only the user's own views.
        if (publicUserViews != null) {
            userViews.addAll(publicUserViews);
        }
        // Duplicates between own and public views collapse only as far as UserSearchViewTable's
        // equals and hashCode treat them as equal.
        return new HashSet<>(userViews);
    }
}
