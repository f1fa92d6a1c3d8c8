/*
 * Query contract for User entities: lookups by user name, role, organizational unit, group or
 * email, plus criteria queries with paging, counts and sorted, counted results. In UserFinderImpl,
 * most criteria paths add an active-only restriction.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseFinder;
import java.util.List;
import java.util.Optional;
import org.hibernate.criterion.DetachedCriteria;

public interface UserFinder extends BaseFinder<User, Long> {

    User findByUserName(String userName, String... joins);

    /**
     * In UserFinderImpl, inactive accounts are matched only when onlyActive is false, and the
     * first match or null is returned.
     */
    User findByUserName(String userName, boolean onlyActive, String... joins);

    List<User> findByRoleId(Long roleId);

    List<User> findByOUs(List<String> ouSymbols);

    List<User> findByGroup(String groupName);

    List<User> findByGroups(List<String> groups);

    /**
     * In UserFinderImpl, start and limit page only the data. The total is counted on a fresh
     * criteria without ordering or paging.
     */
    CountedResult<User> findByGroups(List<String> groups, Sorter sorter, int start, int limit);

    List<User> getAll(Integer start, Integer limit, String... joins);

    List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

    /**
     * The three-argument and one-argument overloads delegate here with onlyActive set to true.
     */
    List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult, boolean onlyActive);

    List<User> findByCriteria(DetachedCriteria dc);

    long count(DetachedCriteria dc);

    long countAll();

    CountedResult<User> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);

    List<String> findUserNamesByGroups(List<String> groups);

    /**
     * In UserFinderImpl, the email comparison ignores case and covers only active users. More than
     * one match throws TooManyUsersWithSameEmailException.
     */
    Optional<User> findByEmail(String email);

}
