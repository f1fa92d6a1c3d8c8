/*
 * Reads users and one user's group memberships from Microsoft Graph and turns them into DTOs. Each
 * method hands its whole request to graphApiClient.executeWithRefreshOn401 as one lambda, so the
 * request, the paging loop and the result list all live inside that unit of work. Both methods
 * keep following next-page requests until none is returned, adding every page's entries to one
 * list. GraphApiClient is the only shared state, used both to wrap each call and to supply the
 * Graph client.
 */
package com.valdador.pwfl.microsoft.graph.users;

import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.microsoft.graph.GraphApiClient;
import com.valdador.pwfl.workflow.form.documentview.graphapi.users.GraphGroupDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.users.GraphUserDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.users.MicrosoftGraphUsersService;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Provides(MicrosoftGraphUsersService.class)
public class MicrosoftGraphUsersServiceImpl implements MicrosoftGraphUsersService {
    @Autowired
    private GraphApiClient graphApiClient;

    @Override
    public List<GraphUserDto> getUsers(String selectClause, String filterByAttributes, int top) {
        // The result list is created inside the lambda, so each run of the lambda starts from an
        // empty list.
        return graphApiClient.executeWithRefreshOn401(() -> {
            List<GraphUserDto> allUsers = new ArrayList<>();
            UserCollectionRequest requestBuilder = graphApiClient.getGraphClient()
                    .users()
                    .buildRequest()
                    .select(selectClause)
                    .top(top);

            // A blank filter is never sent, so the query then covers all users; top limits each
            // page, not the total, since the loop below reads every page.
            if (StringUtils.isNotBlank(filterByAttributes)) {
                requestBuilder = requestBuilder.filter(filterByAttributes);
            }

            UserCollectionPage usersPage = requestBuilder.get();
            // The null check also covers a null first page, which yields an empty list.
            while (usersPage != null) {
                for (User user : usersPage.getCurrentPage()) {
                    allUsers.add(userToDto(user));
                }
                // Paging stops when no next-page request is offered.
                if (usersPage.getNextPage() != null) {
                    usersPage = usersPage.getNextPage().buildRequest().get();
                } else {
                    break;
                }
            }

            return allUsers;
        });
    }

    /**
     * Fields are passed in the DTO constructor's order, so a reorder here must match that
     * constructor; employeeHireDate is the only value converted, to its string form, with null
     * kept as null.
     */
    private static GraphUserDto userToDto(User user) {
        return new GraphUserDto(
            user.id,
            user.displayName,
            user.givenName,
            user.surname,
            user.userPrincipalName,
            user.userType,
            // Organization
            user.jobTitle,
            user.companyName,
            user.department,
            user.employeeId,
            user.employeeType,
            user.employeeHireDate != null ? user.employeeHireDate.toString() : null,
            // Address and contact
            user.officeLocation,
            user.streetAddress,
            user.city,
            user.state,
            user.postalCode,
            user.country,
            user.businessPhones,
            user.mobilePhone,
            user.mail,
            user.faxNumber,
            user.mailNickname,
            // Ungrouped
            user.ageGroup,
            user.consentProvidedForMinor
        );
    }

    @Override
    public List<GraphGroupDto> getUserGroups(String userId) {
        // A null id returns an empty list without any Graph call; a blank id is not caught here
        // and goes to Graph.
        if (userId == null) {
            return List.of();
        }
        return graphApiClient.executeWithRefreshOn401(() -> {
            var groups = new ArrayList<GraphGroupDto>();
            var memberOfPage = graphApiClient.getGraphClient().users(userId).memberOf().buildRequest().get();
            while (memberOfPage != null) {
                // memberOf pages may hold directory objects other than groups; those are dropped
                // and only Group id and display name are kept.
                memberOfPage.getCurrentPage().stream()
                        .filter(Group.class::isInstance)
                        .map(Group.class::cast)
                        .map(g -> new GraphGroupDto(g.id, g.displayName))
                        .forEach(groups::add);
                if (memberOfPage.getNextPage() != null) {
                    memberOfPage = memberOfPage.getNextPage().buildRequest().get();
                } else {
                    break;
                }
            }
            return groups;
        });
    }
}
