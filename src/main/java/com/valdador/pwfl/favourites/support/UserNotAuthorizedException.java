/*
 * Unchecked exception that UserHelper.checkRight throws when the user lacks a required right.
 */
package com.valdador.pwfl.favourites.support;

public class UserNotAuthorizedException extends RuntimeException {

    public UserNotAuthorizedException() {
    }

    public UserNotAuthorizedException(String message) {
        super(message);
    }
}
