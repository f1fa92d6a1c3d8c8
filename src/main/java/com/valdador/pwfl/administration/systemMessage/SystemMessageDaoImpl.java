/*
 * Selects the system messages a user has not yet read and that are currently showing. A Hibernate
 * criteria query applies the date window, the enabled flag, the read-history check and the
 * login-window rule in the database. Group targeting is then applied in memory. The user's groups
 * are loaded through the user service only when at least one fetched message is limited to groups.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SystemMessageDaoImpl extends HibernateEditableDao<SystemMessage, Long> implements SystemMessageDao {

    @Autowired
    private UserService userService;

    @Override
    public List<SystemMessage> getNewSystemMessagesForUser(String userName, boolean afterLogin) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(SystemMessage.class);

        // Collapses repeated rows for the same message into one entity each in the result list.
        detachedCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // A null start date means the message is active from the start, and a null finish date
        // means it never expires. Each bound compares against the current time, taken by its own
        // new Date().
        detachedCriteria.add(Restrictions.or(
            Restrictions.le("startDate", new Date()),
            Restrictions.isNull("startDate")
        ));
        detachedCriteria.add(Restrictions.or(
            Restrictions.ge("finishDate", new Date()),
            Restrictions.isNull("finishDate")
        ));
        detachedCriteria.add(Restrictions.eq("enabled", true));
        // Raw SQL drops any message that has a read-history row for this user name. Hibernate
        // replaces {alias} with the message table alias, and the user name is bound as a string
        // parameter rather than concatenated.
        detachedCriteria.add(Restrictions.sqlRestriction("NOT EXISTS (SELECT * FROM pm_system_message_read_history WHERE messageid = {alias}.id AND username = ?)",
            userName, StringType.INSTANCE));
        detachedCriteria.addOrder(Order.asc("id"));
        // Outside the after-login call, WINDOW messages flagged afterLogin are removed, and every
        // other type passes whatever its flag. Example: a WINDOW message with afterLogin true is
        // returned only when afterLogin is true.
        if (!afterLogin) {
            detachedCriteria.add(Restrictions.or(
                Restrictions.ne("messageType", SystemMessageType.WINDOW),
                Restrictions.eq("afterLogin", false)
            ));
        }
        List<SystemMessage> newUserMessages = this.findByCriteria(detachedCriteria);

        // When no fetched message has groups, the user lookup is skipped, so untargeted messages
        // cost no extra query.
        boolean anyFilterByGroup = newUserMessages.stream().anyMatch(systemMessage -> CollectionUtils.isNotEmpty(systemMessage.getGroups()));
        if (anyFilterByGroup) {
            User user = userService.getUser(userName, "groups");

            // Group membership is compared by object id, not by entity identity.
            Set<Long> userGroups = user.getGroups().stream()
                .map(UserGroup::getObjectId)
                .collect(Collectors.toSet());

            newUserMessages = newUserMessages.stream()
                .filter(systemMessage -> {
                    // A message without groups is shown to every user. A grouped message passes if
                    // it shares at least one group id with the user: groups {3, 7} against user
                    // groups {7} passes.
                    if (CollectionUtils.isEmpty(systemMessage.getGroups())) {
                        return true;
                    }
                    for (UserGroup userGroup : systemMessage.getGroups()) {
                        if (userGroups.contains(userGroup.getObjectId())) {
                            return true;
                        }
                    }
                    return false;
                })
                .collect(Collectors.toList());
        }

        return newUserMessages;
    }
}
