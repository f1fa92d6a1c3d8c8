/*
 * Assembles the exported user configuration. All users, all per-user settings, document classes
 * and links are loaded once. For each user, that user's settings, document views and personal
 * system rights are picked out of those lists and the caller's lists, then converted into one DTO
 * per user. The caller supplies the document views, saved search views and rights so they are
 * loaded once for the whole export. The result is sorted by each DTO's metadata display value.
 */
package com.valdador.pwfl.configuration.user;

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
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfigurationExportUsers {

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private LinkService linkService;

    /**
     * Each filter scans the full list once per user, so the work grows with users times settings
     * and users times views. Settings are matched to a user by object id. Document views are
     * matched by comparing the view's user_id to the user name.
     */
    public List<ConfigurationDtoUser> exportConfiguration(List<DocumentViewsTable> viewsForAllProcesses, List<UserSearchViewTable> allViewsInBase, List<Right> allRights) {
        List<ConfigurationDtoUser> usersDto = new ArrayList<>();
        List<User> users = getAllUsers();
        List<UserData> usersData = getAllSettings();
        List<DocumentClass> docClasses = documentClassService.getAll();
        List<Link> links = linkService.getAll();
        for (User user : users) {
            ConfigurationDtoUser userDto = ConfigurationDtoUserConverter.convertToDto(user);

            List<UserData> userData = usersData.stream().filter(ud -> ud.getUser().getObjectId().equals(user.getObjectId())).collect(Collectors.toList());
            userDto.getSettings().setList(ConfigurationDtoUserSettingConverter.convertToDto(userData, docClasses, links, allViewsInBase));

            List<DocumentViewsTable> userViewsForAllProcesses = viewsForAllProcesses.stream().filter(uv -> uv.getUser_id().equals(user.getUserName())).collect(Collectors.toList());
            userDto.getDocumentViews().setList(ConfigurationDtoDocumentViewConverter.convertToDto(userViewsForAllProcesses, docClasses));

            userDto.getRights().setList(getUserRights(user, allRights));

            usersDto.add(userDto);
            log.trace("[CONFIG TRANSFER] User {} loaded", userDto.getUserName());
            log.trace("[CONFIG TRANSFER] User {} document views {} loaded", userDto.getUserName(), userViewsForAllProcesses.stream().map(DocumentViewsTable::getDocument_view_name).collect(Collectors.joining(", ")));
        }

        // Sorting happens after conversion, on the DTO display value, so the export order does not
        // depend on the order in which the finder returns users.
        return usersDto.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    /**
     * Groups and positions are fetched by join in the same query. The join repeats a user row once
     * per group or position, and DISTINCT_ROOT_ENTITY collapses those rows back to one User each.
     */
    private List<User> getAllUsers() {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
        criteria.setFetchMode("groups", FetchMode.JOIN);
        criteria.setFetchMode("positions", FetchMode.JOIN);
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        return userFinder.findByCriteria(criteria, null, null, false);
    }

    @SuppressWarnings("unchecked")
    public List<UserData> getAllSettings() {
        return (List<UserData>) TransactionWrapper.get().doInHibernateTransaction(
                session -> {
                    DetachedCriteria dc = DetachedCriteria.forClass(UserData.class);
                    // The user association is joined under an alias so each UserData is loaded
                    // with its user. The export later reads that user to match settings by object
                    // id.
                    dc.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN);

                    return dc.getExecutableCriteria(session).list();
                }
        );
    }

    /**
     * A right is kept only when its resource id equals this user's name, it is not a group right,
     * its type byte is 0 and its level is a system right. For example, a group right on the same
     * name or a type 1 right is dropped.
     */
    private List<ConfigurationDtoRight> getUserRights(User user, List<Right> allRights) {
        List<Right> userRights = allRights.stream()
                .filter(r -> r.getResourceId().equals(user.getUserName()) && !r.getGroup())
                .filter(r -> r.getType() == (byte) 0)
                .filter(r -> ConfigurationDtoRight.isSystemRight(r.getLevel()))
                .collect(Collectors.toList());

        return ConfigurationDtoRightConverter.convertToDto(userRights);
    }

}
