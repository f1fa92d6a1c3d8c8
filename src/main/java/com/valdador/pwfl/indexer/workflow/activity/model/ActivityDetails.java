/*
 * Immutable snapshot of one activity: its ids, name and description maps, state, assigned users,
 * version, deadlines, activation and end dates, replacements and performer. Lombok generates
 * getters, a builder that calls the package-private all-args constructor, and equality, hashing
 * and toString over every field. The private no-args constructor uses force=true, so it sets every
 * final field to null.
 */
package com.valdador.pwfl.indexer.workflow.activity.model;

import com.valdador.pwfl.indexer.workflow.activitydeadline.model.ActivityDeadline;
import com.valdador.pwfl.indexer.workflow.activityreplacement.mode.ActivityReplacement;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@EqualsAndHashCode
@ToString
public final class ActivityDetails {

    private final String activityId;
    private final String activityDefId;

    private final Map<String, String> name;
    private final Map<String, String> description;

    private final ActivityState state;
    
    private final List<UserModel> assignments;

    /**
     * The activity model passes this value to its indexed document as the document version.
     */
    private final Long version;

	private final List<ActivityDeadline> deadlines;
    private final Date activatedDate;
    private final Date endDate;
    private final List<ActivityReplacement> replacements;
    private final String performer;
      
}
