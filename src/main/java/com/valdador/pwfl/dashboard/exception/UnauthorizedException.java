/*
 * Unchecked exception for a user who lacks the rights for an action; the message names the user
 * and the required level.
 */
package com.valdador.pwfl.dashboard.exception;

import com.valdador.pwfl.administration.user.User;

public class UnauthorizedException extends RuntimeException{

    private static final long serialVersionUID = 5156527760163318461L;

    private User user;
    private String level;

    private static final String MESSAGE = "User does not have required rights";

    public UnauthorizedException(User user, String level) {
        this.user = user;
        this.level = level;
    }

    @Override
    public String getMessage() {
        return MESSAGE + "[" + user.getUserName() + ":" + level + "]";
    }

    @Override
    public String toString(){
        return getMessage();
    }
 }
