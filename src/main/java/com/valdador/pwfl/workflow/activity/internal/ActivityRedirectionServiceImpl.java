/*
 * Keeps activity redirections, which are records linking a source user and a process and activity
 * definition pair to target users and target groups. Read methods build Hibernate criteria on
 * sourceUser, targetUsers or targetGroups and run them through the inherited findByCriteria. Write
 * methods go straight to the DAO that setDao injects. The class-level @Transactional wraps each
 * public call in a Spring transaction. As a result, the deletes and inserts of
 * updateActivityRedirections commit or roll back together.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionDao;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("activityRedirectionService")
@Transactional
@Provides(ActivityRedirectionService.class)
public class ActivityRedirectionServiceImpl extends
        BaseFinderImpl<ActivityRedirection, Long, ActivityRedirectionDao> implements ActivityRedirectionService {

    @Autowired
    private UserFinder uf;

    /**
     * Setter injection fills the inherited dao field, which both the base finder queries and the
     * write methods below rely on.
     */
    @Autowired
    public void setDao(ActivityRedirectionDao dao) {
        this.dao = dao;
    }

    /**
     * Only the first matching redirection is used even if several match. Members of its target
     * groups, found through UserFinder, are merged with its direct target users in one set, with
     * duplicates collapsing by User equality. For example, group G holding u1 and u2 plus direct
     * target u2 gives {u1, u2}. No match gives an empty mutable set.
     */
    public Set<User> getRedirections(String userName, String processDefId, String activityDefId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
        dc.createAlias("sourceUser", "sourceUser");
        dc.add(Restrictions.eq("sourceUser.userName", userName));
        dc.add(Restrictions.eq("processDefId", processDefId));
        dc.add(Restrictions.eq("activityDefId", activityDefId));
        List<ActivityRedirection> redirections = findByCriteria(dc);
        if (redirections.isEmpty()) {
            return new HashSet<>();
        }
        Set<User> users = new HashSet<>();
        Set<UserGroup> groups = redirections.get(0).getTargetGroups();
        if (groups != null && !groups.isEmpty()) {
            // Each group is reduced to its name, because UserFinder looks up members by group
            // names.
            List<User> groupUsers = uf.findByGroups(getGroupNames(groups));
            users.addAll(groupUsers);
        }
        if (redirections.get(0).getTargetUsers() != null) {
            users.addAll(redirections.get(0).getTargetUsers());
        }
        return users;
    }

    private List<String> getGroupNames(Set<UserGroup> groups) {
        List<String> names = new ArrayList<>();
        for (UserGroup ug : groups) {
            names.add(ug.getName());
        }
        return names;
    }

    /**
     * Same resolution as getRedirections, reduced to user names.
     */
    public Set<String> getRedirectionsSet(String userName, String processDefId, String activityDefId) {
        Set<User> redirections = getRedirections(userName, processDefId, activityDefId);
        Set<String> userNames = new HashSet<>();
        for (User u : redirections) {
            userNames.add(u.getUserName());
        }
        return userNames;
    }

    @Override
    public List<ActivityRedirection> getRedirections(String userName) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
        dc.createAlias("sourceUser", "sourceUser");
        dc.add(Restrictions.eq("sourceUser.userName", userName));
        return findByCriteria(dc);
    }

    @Override
    public void deleteActivityRedirection(ActivityRedirection ar) {
        dao.delete(ar);
    }

    @Override
    public Long createActivityRedirection(ActivityRedirection ar) {
        // A redirection needs at least one target: a non-empty user set or a non-empty group set
        // is enough. Otherwise it is rejected. On success the id from dao.save is returned.
        if ((ar.getTargetUsers() == null || ar.getTargetUsers().isEmpty())
                && (ar.getTargetGroups() == null || ar.getTargetGroups().isEmpty())) {
            throw new ServiceException("Nie można utowrzyć przekierowania bez podania docelowych użytkowników");
        } else {
            return dao.save(ar);
        }
    }

    @Override
    public void updateActivityRedirection(ActivityRedirection ar) {
        dao.update(ar);
    }

    /**
     * Replaces every redirection of userName: old ones are deleted first, then each entry of list
     * is created. If one entry has no targets, its ServiceException is unchecked, so Spring rolls
     * the transaction back and the deletions are undone as well.
     */
    public void updateActivityRedirections(List<ActivityRedirection> list, String userName) {
        List<ActivityRedirection> old = getRedirections(userName);
        for (ActivityRedirection ar : old) {
            deleteActivityRedirection(ar);
        }
        for (ActivityRedirection ar : list) {
            createActivityRedirection(ar);
        }
    }

    @Override
    public void deleteRedirectionsForUser(String userName) {
        List<ActivityRedirection> old = getRedirections(userName);
        for (ActivityRedirection ar : old) {
            deleteActivityRedirection(ar);
        }
    }

    @Override
    public List<ActivityRedirection> getRedirectionsTo(String userName) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
        // Matches redirections that name userName directly among their target users. Users who are
        // reached only through a target group are not found.
        dc.createAlias("targetUsers", "targetUsers");
        dc.add(Restrictions.eq("targetUsers.userName", userName));
        return findByCriteria(dc);
    }

    @Override
    public List<ActivityRedirection> getUserRedirectionsToActivity(String userName, String processDefId,
                                                                   String activityDefId) {
        // The criteria are the same as in the three-argument getRedirections, but every match is
        // returned instead of the first one only.
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
        dc.createAlias("sourceUser", "sourceUser");
        dc.add(Restrictions.eq("sourceUser.userName", userName));
        dc.add(Restrictions.eq("processDefId", processDefId));
        dc.add(Restrictions.eq("activityDefId", activityDefId));
        return findByCriteria(dc);
    }

    @Override
    public List<ActivityRedirection> getRedirectionsToGroup(String groupName) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityRedirection.class);
        // The join on targetGroups matches a redirection if any of its target groups has this
        // name.
        dc.createAlias("targetGroups", "targetGroups");
        dc.add(Restrictions.eq("targetGroups.name", groupName));
        return findByCriteria(dc);
    }

}
