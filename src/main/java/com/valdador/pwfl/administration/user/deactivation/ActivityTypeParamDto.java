/*
 * Holds one activity taken from the deactivation file: its name, definition id, assigned flag, and
 * assignee names, which the group flag marks as group names or user names.
 */
package com.valdador.pwfl.administration.user.deactivation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ActivityTypeParamDto {

    private String activityDefId;

    private String name;

    private boolean assigned;

    private boolean group;

    private List<String> assignments;
}
