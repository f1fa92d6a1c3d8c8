package com.valdador.pwfl.workflow.activity.transfer.replacement;

import lombok.Builder;
import lombok.Getter;

/**
 * The user data a replacement rule can put into a variable: the user name and the full name
 * ("first last").
 */
@Getter
@Builder
public class UserReplacementInfo {

    private final String username;
    private final String firstName;
    private final String lastName;

    public String getFullName() {
        return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
    }
}
