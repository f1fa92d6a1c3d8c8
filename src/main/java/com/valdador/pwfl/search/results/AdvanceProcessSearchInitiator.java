/*
 * Holds one user's display data, built by the result converter from cached user info and avatar
 * data, or from the bare user name when lookup fails.
 */
package com.valdador.pwfl.search.results;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AdvanceProcessSearchInitiator {

    private String userName;
    private String fullName;
    private boolean hasAvatar;
    private String backgroundColor;

}
