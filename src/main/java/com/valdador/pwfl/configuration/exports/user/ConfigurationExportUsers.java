/*
 * Builds the user section of the exported configuration. exportConfiguration loads all users, all
 * UserData settings, document classes and links once. For each user it then filters those settings
 * and the caller-supplied views and rights down to that user and converts each slice onto the user
 * DTO. Settings match on the user's objectId, document views on getUser_id against the user name,
 * and rights on the resource id against the user name. The finished list is sorted by display
 * value.
 */
package com.valdador.pwfl.configuration.exports.user;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserData;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.converters.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoUserConverter;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoUserSettingConverter;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportUsers {

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private LinkService linkService;

    /**
     * The views and rights come from the caller. Every user filters the same lists, and each
     * filter scans the full list once per user.
     */
    public List<ConfigurationDtoUser> exportConfiguration(final List<DocumentViewsTable> viewsForAllProcesses,
            final List<UserSearchViewTable> allViewsInBase,
                                                          final List<Right> allRights) {
        List<ConfigurationDtoUser> usersDto = new ArrayList<>();
        List<User> users = userFinder.getAll("groups", "positions");

        // Settings, document classes and links are loaded once before the loop, so the database is
        // not queried per user.
        List<UserData> usersData = getAllSettings();
        List<DocumentClass> docClasses = documentClassService.getAll();
        List<Link> links = linkService.getAll();

        for (User user : users) {
            final ConfigurationDtoUser userDto = ConfigurationDtoUserConverter.convertToDto(user);

			// Settings are matched by comparing the user's objectId with the objectId of the user
			// attached to each UserData row.
			List<UserData> userData = usersData.stream().filter(ud -> ud.getUser().getObjectId().equals(user.getObjectId()))
                    .collect(Collectors.toList());
			// The settings converter also receives all document classes, links and search views,
			// so it can resolve references held in the settings.
			userDto.getSettings().setList(ConfigurationDtoUserSettingConverter.convertToDto(userData, docClasses, links, allViewsInBase));

            // Document views are matched on user name, not objectId, because getUser_id is
            // compared with getUserName.
            List<DocumentViewsTable> userViewsForAllProcesses = viewsForAllProcesses.stream()
                    .filter(uv -> uv.getUser_id().equals(user.getUserName())).collect(Collectors.toList());
            userDto.getDocumentViews()
                    .setList(ConfigurationDtoDocumentViewConverter.convertToDto(userViewsForAllProcesses, docClasses));

			// Rights are replaced with the user's own non-group system rights from getUserRights.
			userDto.getRights().setList(getUserRights(user, allRights));
			usersDto.add(userDto);

        }
        // Users are ordered by metadata display value, e.g. "Anna" before "Bartek". Because the
        // stream is ordered, users with equal display values keep the finder's order.
        return usersDto.stream().sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

	/**
	 * Reads every UserData row in one Hibernate transaction for matching in exportConfiguration.
	 */
	public List<UserData> getAllSettings() {
		return TransactionWrapper.get().doInHibernateTransaction((session) -> {
			DetachedCriteria dc = DetachedCriteria.forClass(UserData.class);
			// The user association is joined under the alias "user" with a left outer join, so the
			// join itself drops no UserData row.
			dc.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);
			return dc.getExecutableCriteria(session).list();
		});
	}

		/**
		 * Mirrors the group filter with the group flag negated: a right is kept only when it is
		 * not a group right, its resource id equals the user name, and its level passes
		 * isSystemRight.
		 */
		private List<ConfigurationDtoRight> getUserRights(final User user, final List<Right> allRights) {
        List<Right> userRights = allRights.stream()
                    .filter(
                    r -> !r.getGroup() && r.getResourceId().equals(user.getUserName()) && ConfigurationDtoRight.isSystemRight(r.getLevel()))
                    .collect(Collectors.toList());
        return ConfigurationDtoRightConverter.convertToDto(userRights);
    }

}
