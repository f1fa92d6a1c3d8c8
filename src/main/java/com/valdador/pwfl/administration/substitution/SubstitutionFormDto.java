package com.valdador.pwfl.administration.substitution;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The substitution search form: process, role, user names (with * wildcards) and a date range.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubstitutionFormDto {

    private String processDefId;
    private String roleId;
    private String substitutedUsername;
    private String substituteUsername;
    private String startDate;
    private String finishDate;
    private Boolean onlyActive;
    private Boolean isSearch;
}
