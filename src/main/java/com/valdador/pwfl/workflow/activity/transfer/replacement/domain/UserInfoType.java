/*
 * Picks which field of a UserReplacementInfo supplies the replacement text: LOGIN reads the
 * username and FULLNAME the full name.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import com.valdador.pwfl.workflow.activity.transfer.replacement.UserReplacementInfo;

import java.util.function.Function;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum UserInfoType {
    LOGIN(UserReplacementInfo::getUsername), FULLNAME(UserReplacementInfo::getFullName);

    private Function<UserReplacementInfo, String> replacementDataExtractor;

    /**
     * Applies the constant's method reference, so passing null info throws NullPointerException.
     */
    public String extract(UserReplacementInfo info) {
        return replacementDataExtractor.apply(info);
    }
}
