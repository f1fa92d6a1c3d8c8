/*
 * Holds an old username and a set of new usernames, built through a Lombok builder and read
 * through getters. LOCAL is one shared ThreadLocalContext registered under the name
 * deactivation-assignment-context.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.context.ThreadLocalContext;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Builder(toBuilder = true)
@Getter
public class DeactivationAssignmentContext {

    public static final ThreadLocalContext<DeactivationAssignmentContext> LOCAL
            = new ThreadLocalContext<>("deactivation-assignment-context", false);

    private String oldUsername;
    private Set<String> newUsernames;

}
