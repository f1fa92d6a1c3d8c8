/*
 * Finds candidate substitutes for a substituted user and returns one page plus a total count,
 * trying three sources in turn. A registered SubstitutionHook is asked first. If it returns null,
 * a delegation user list chosen by the DELEGATION_USERLISTTYPE property is tried. If that is also
 * null, Hibernate criteria queries run, limited to the substituted user's organizational units
 * when the type is "ouUsers" and over all users otherwise. The first two sources are filtered,
 * sorted and paged in memory, while the database paths count and page in the query.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.struts.action.ShowGetsUsersAction;
import com.talrarex.util.UserInfo;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionHook;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.administration.user.BasicUserInfoDto;
import com.valdador.pwfl.web.support.UserCriteriaHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SubstituteFinder {

    @Autowired
    private HookRegistry hookRegistry;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private UserCriteriaHelper userCriteriaHelper;
    @Autowired
    private OrganizationalUnitFinder organizationalUnitFinder;

    public CountedResult<BasicUserInfoDto> findSubstitutesForUser(
            UserQueryParameters userQueryParameters,
            String username,
            String substitutedUsername,
            int start,
            int limit,
            String sortBy,
            SortDirection sortDirection) {

        // Only null from the hook falls through to the other sources, and an empty list is a real
        // answer that yields an empty page.
        List<User> users = hookRegistry.invoke(SubstitutionHook.class).getSubstitutes(username, substitutedUsername);
        if (users != null) {
            List<BasicUserInfoDto> userInfoDtos = users.stream()
                    .map(BasicUserInfoDto::fromEntity)
                    .filter(basicUserInfoDto -> !basicUserInfoDto.isAnonymous())
                    .filter(user -> userMatchesQueryParameters(user, userQueryParameters) && !user.getUserName().equals(substitutedUsername))
                    .sorted(DtoComparator.of(BasicUserInfoDto.class, sortBy, sortDirection).withIgnoreCase(true))
                    .collect(Collectors.toList());
            return Paginator.forAll(userInfoDtos).viewPageByOffset(start, limit);
        } else {
            // The list type is read before the delegation call and reused below to choose between
            // the two database queries.
            String userListType = SystemProperties.getString(DefinedSystemParameter.DELEGATION_USERLISTTYPE);
            List<UserInfo> userInfos = ShowGetsUsersAction.getDelegationUserList(null, username, substitutedUsername, null, userListType);
            if (userInfos != null) {
                // Delegation entries carry only user name, first name and last name into the DTO,
                // then pass through the same anonymous, query, self-exclusion, sort and paging
                // steps as the hook path.
                List<BasicUserInfoDto> infoDtos = userInfos.stream()
                        .map(userInfo -> BasicUserInfoDto.builder()
                                .userName(userInfo.getM_sUserName())
                                .firstName(userInfo.getM_sUserFirstName())
                                .lastName(userInfo.getM_sUserLastName())
                                .build())
                        .filter(basicUserInfoDto -> !basicUserInfoDto.isAnonymous())
                        .filter(user -> userMatchesQueryParameters(user, userQueryParameters) && !user.getUserName().equals(substitutedUsername))
                        .sorted(DtoComparator.of(BasicUserInfoDto.class, sortBy, sortDirection).withIgnoreCase(true))
                        .collect(Collectors.toList());
                return Paginator.forAll(infoDtos).viewPageByOffset(start, limit);
            }
            // The comparison ignores case, and any value other than "ouUsers" falls back to
            // searching all users. The two helpers take start and limit at different positions, so
            // each call follows its own helper's parameter order.
            if (userListType.equalsIgnoreCase("ouUsers")) {
                return getSameOrganizationalUnitUsers(
                        userQueryParameters,
                        substitutedUsername,
                        sortBy,
                        sortDirection,
                        start,
                        limit);
            } else {
                return getFilteredUsers(
                        userQueryParameters,
                        substitutedUsername,
                        start,
                        limit,
                        sortBy,
                        sortDirection);
            }
        }
    }

    /**
     * Each term is trimmed and lower-cased, and the query parameters must return non-null strings.
     * With all three empty, every user matches. Otherwise a user matches when any non-empty term
     * is a substring of its field. For example, first name term "an" and last name term "kow"
     * accept "Anna Nowak" through the first name alone.
     */
    private boolean userMatchesQueryParameters(BasicUserInfoDto user, UserQueryParameters userQueryParameters) {
        String query = userQueryParameters.getQuery().trim().toLowerCase();
        String firstNameQuery = userQueryParameters.getFirstNameQuery().trim().toLowerCase();
        String lastNameQuery = userQueryParameters.getLastNameQuery().trim().toLowerCase();
        if (query.isEmpty() && firstNameQuery.isEmpty() && lastNameQuery.isEmpty()) {
            return true;
        } else {
            return (!query.isEmpty() && user.getUserName().trim().toLowerCase().contains(query)) ||
                    (!firstNameQuery.isEmpty() && user.getFirstName().trim().toLowerCase().contains(firstNameQuery)) ||
                    (!lastNameQuery.isEmpty() && user.getLastName().trim().toLowerCase().contains(lastNameQuery));
        }
    }

    /**
     * A substituted user with no organizational units gets a zero count and an empty page at once,
     * so no subquery with an empty IN list is built.
     */
    private CountedResult<BasicUserInfoDto> getSameOrganizationalUnitUsers(
            UserQueryParameters userQueryParameters,
            String substitutedUsername,
            String sortBy,
            SortDirection sortDirection,
            int start,
            int limit) {
        List<Long> organizationalUnits = organizationalUnitFinder.findByUserName(substitutedUsername)
                .stream()
                .map(OrganizationalUnit::getId)
                .collect(Collectors.toList());

        if (organizationalUnits.isEmpty()) {
            return new CountedResult<>(0L, new ArrayList<>());
        }

        // Separate criteria with identical restrictions serve the total and the ordered page, so
        // any change to the filter has to be made in both or the total stops matching the rows.
        DetachedCriteria countCriteria = userCriteriaHelper.createQueryCriteria(
                userQueryParameters.getQuery(),
                userQueryParameters.getFirstNameQuery(),
                userQueryParameters.getLastNameQuery()
        );
        // neOrIsNotNull becomes "userName is not null" when substitutedUsername is null, and
        // "userName <> value" otherwise.
        countCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));
        countCriteria.add(Subqueries.propertyIn("id", createOrganizationalUnitUserIds(organizationalUnits)));
        // Units are matched through a subquery on user ids, so a user with several matching
        // positions still yields one row.
        countCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        long total = userFinder.count(countCriteria);

        DetachedCriteria queryCriteria = userCriteriaHelper.createQueryCriteria(
                userQueryParameters.getQuery(),
                userQueryParameters.getFirstNameQuery(),
                userQueryParameters.getLastNameQuery()
        );
        queryCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));
        queryCriteria.add(Subqueries.propertyIn("id", createOrganizationalUnitUserIds(organizationalUnits)));
        queryCriteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        // sortBy is used directly as a User property in the database ordering, unlike the
        // in-memory paths, which sort by DTO property.
        queryCriteria.addOrder(sortDirection == SortDirection.ASC ? Order.asc(sortBy) : Order.desc(sortBy));

        // Anonymous users are dropped after the database has counted and paged, so the total still
        // includes them and a page may hold fewer than limit entries.
        List<BasicUserInfoDto> foundUsers = userFinder.findByCriteria(queryCriteria, start, limit)
                .stream()
                .map(BasicUserInfoDto::fromEntity)
                .filter(basicUserInfoDto -> !basicUserInfoDto.isAnonymous())
                .collect(Collectors.toList());

        return new CountedResult<>(total, foundUsers);
    }

    /**
     * The subquery joins each user to its positions and each position to its unit, keeps units in
     * the given id list, and projects only the user id for the outer propertyIn test.
     */
    private DetachedCriteria createOrganizationalUnitUserIds(List<Long> organizationalUnits) {
        return DetachedCriteria.forClass(User.class, "ouUser")
                .createAlias("ouUser.positions", "ouPositions")
                .createAlias("ouPositions.organizationalUnit", "ouUnit")
                .add(Restrictions.in("ouUnit.id", organizationalUnits))
                .setProjection(Projections.id());
    }

    /**
     * Same count-then-page flow as the unit search but without the unit subquery, so any user
     * passing the text criteria other than the substituted user qualifies.
     */
    private CountedResult<BasicUserInfoDto> getFilteredUsers(UserQueryParameters userQueryParameters,
                                                             String substitutedUsername,
                                                             int start,
                                                             int limit,
                                                             String sortBy,
                                                             SortDirection sortDirection) {
        DetachedCriteria countCriteria = userCriteriaHelper.createQueryCriteria(
                userQueryParameters.getQuery(),
                userQueryParameters.getFirstNameQuery(),
                userQueryParameters.getLastNameQuery()
        );
        countCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));

        long total = userFinder.count(countCriteria);

        DetachedCriteria queryCriteria = userCriteriaHelper.createQueryCriteria(
                userQueryParameters.getQuery(),
                userQueryParameters.getFirstNameQuery(),
                userQueryParameters.getLastNameQuery()
        );
        queryCriteria.add(Restrictions.neOrIsNotNull("userName", substitutedUsername));
        queryCriteria.addOrder(sortDirection == SortDirection.ASC ? Order.asc(sortBy) : Order.desc(sortBy));


        List<BasicUserInfoDto> foundUsers = userFinder.findByCriteria(queryCriteria, start, limit)
                .stream()
                .map(BasicUserInfoDto::fromEntity)
                .filter(basicUserInfoDto -> !basicUserInfoDto.isAnonymous())
                .collect(Collectors.toList());

        return new CountedResult<>(total, foundUsers);
    }
}
