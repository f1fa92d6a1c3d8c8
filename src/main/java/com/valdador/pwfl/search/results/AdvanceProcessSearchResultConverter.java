/*
 * Turns raw advanced-search results into the response model, making each result a row with its
 * actions, variable cells, process key, initiator and performers. Variables become column cells,
 * and user-typed ones are resolved to display data through the user cache and the avatar service.
 * The initiator is read back from the cells after they are converted, so the values must be built
 * before it. Two entry points share the per-row mapping: the counted one builds every row at once,
 * and the stream one maps rows lazily.
 */
package com.valdador.pwfl.search.results;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdvanceProcessSearchResultConverter {

    /**
     * Turns a variable's name into the column id carried by each result cell.
     */
    @Autowired
    private HeaderToColumnMapper headerToColumnMapper;

    @Autowired
    private UserInfoCache userInfoCache;
    @Autowired
    private UserAvatarService userAvatarService;
    /**
     * Derives the process key put on each row from that row's process id.
     */
    @Autowired
    private ShaKey processKey;

    /**
     * Copies the total as it is and converts every row before returning, so all user lookups
     * happen here; an empty data list gives an empty row list.
     */
    public AdvanceProcessSearchResults convert(CountedResult<AdvanceSearchResult> searchResults) {
        AdvanceProcessSearchResults advanceProcessSearchResults = new AdvanceProcessSearchResults();
        advanceProcessSearchResults.setTotal(searchResults.getTotal());
        List<AdvanceProcessSearchResultsRow> resultsRows = searchResults.getData()
                .stream()
                .map(this::toAdvanceProcessSearchResultsRow)
                .collect(Collectors.toList());
        advanceProcessSearchResults.setData(resultsRows);

        return advanceProcessSearchResults;
    }

    /**
     * Rows, and their user lookups, are built only as the returned stream is consumed.
     */
    public Stream<AdvanceProcessSearchResultsRow> convert(Stream<AdvanceSearchResult> searchResults) {
        return searchResults.map(this::toAdvanceProcessSearchResultsRow);
    }

    private AdvanceProcessSearchResultsRow toAdvanceProcessSearchResultsRow(AdvanceSearchResult advanceSearchResult) {
        List<AdvanceProcessSearchResultAction> actions = advanceSearchResult.getActions().stream()
                .map(this::toAdvanceProcessSearchResultAction)
                .collect(Collectors.toList());
        List<AdvanceProcessSearchResultValue> values = advanceSearchResult.getAlVariables().stream()
                .map(this::toAdvanceProcessSearchResultValue)
                .collect(Collectors.toList());

        // Performers pass through as the source gives them; the initiator comes from the cells
        // converted above, not from a separate source field.
        return AdvanceProcessSearchResultsRow.builder()
                .activityDefinitionId(advanceSearchResult.getActivityDefinitionId())
                .activityId(advanceSearchResult.getActivityId())
                .isNewActivity(advanceSearchResult.isNewActivity())
                .processDefinitionId(advanceSearchResult.getProcessDefinitionId())
                .processId(advanceSearchResult.getProcessId())
                .processKey(processKey.get(advanceSearchResult.getProcessId()))
                .actions(actions)
                .values(values)
                .initiator(getInitiator(values))
                .performers(advanceSearchResult.getPerformers())
                .build();
    }

    private AdvanceProcessSearchResultAction toAdvanceProcessSearchResultAction(ViewResultAction viewResultAction) {
        // Matches by constant name, so a source action type with no same-named constant makes
        // valueOf throw IllegalArgumentException, which fails the whole conversion.
        return new AdvanceProcessSearchResultAction(AdvanceProcessSearchResultActionType.valueOf(viewResultAction.getType().name()), viewResultAction.getLink());
    }

    private AdvanceProcessSearchResultValue toAdvanceProcessSearchResultValue(AdvanceSearchResult.AdvanceVariable advanceVariable) {
        // Stays null for every variable type other than the four handled below.
        Object metaValue = null;
        if (advanceVariable.getAdvanceSearchVariableType() == AdvanceSearchVariableType.USER) {
            // User cells can hold several names separated by semicolons, for example "alice;;bob;"
            // splits into "alice", "" and "bob" (split drops the trailing empty piece), the empty
            // name is filtered out, and two users are resolved.
            metaValue = Arrays.stream(advanceVariable.getValue().split(";"))
                    .filter(StringUtils::isNotEmpty)
                    .map(this::getUser)
                    .collect(Collectors.toList());
        } else if (advanceVariable.getAdvanceSearchVariableType() == AdvanceSearchVariableType.DEADLINE ||
                advanceVariable.getAdvanceSearchVariableType() == AdvanceSearchVariableType.PASSWORD ||
                advanceVariable.getAdvanceSearchVariableType() == AdvanceSearchVariableType.LINK) {
            // Deadline, password and link cells keep the raw value as metadata beside the display
            // value.
            metaValue = advanceVariable.getValue();
        }
        // The cell's value is the display value, so the raw value survives only in the metadata
        // cases above.
        return new AdvanceProcessSearchResultValue(
                headerToColumnMapper.fromHeaderToColumn(advanceVariable.getName()),
                advanceVariable.getDisplayValue(),
                metaValue
        );
    }

    private AdvanceProcessSearchInitiator getInitiator(List<AdvanceProcessSearchResultValue> values) {
        if (values == null) return null;
        // Only the first cell mapped to the processInitiator column counts.
        final Optional<AdvanceProcessSearchResultValue> optionalInitiator = values.stream()
                .filter(advanceProcessSearchResultValue -> advanceProcessSearchResultValue.getColumnId().equals("processInitiator"))
                .findFirst();
        // A result with no initiator column gets a null initiator.
        if (!optionalInitiator.isPresent()) return null;
        // The display value of that cell is used as the user name for the lookup.
        String initiatorUsername = optionalInitiator.get().getValue();
        return getUser(initiatorUsername);
    }

    private AdvanceProcessSearchInitiator getUser(String userName) {
        // Any exception from the cache or the avatar service, including one caused by a null user
        // info, leads to the fallback, which leaves the background color null and uses the user
        // name as the full name.
        try {
            UserInfo userInfo = userInfoCache.get(userName);
            return AdvanceProcessSearchInitiator.builder()
                    .userName(userName)
                    .fullName(userInfo.getFullName())
                    .hasAvatar(userAvatarService.hasAvatar(userName))
                    .backgroundColor(userAvatarService.getUserBackgroundColor(userName).getCode())
                    .build();
        } catch (Exception e) {
            // user details unavailable: fall back to the plain user name
            return AdvanceProcessSearchInitiator.builder()
                    .userName(userName)
                    .fullName(userName)
                    .hasAvatar(false)
                    .build();
        }
    }
}
