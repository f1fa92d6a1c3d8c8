package com.valdador.pwfl.administration.user;

/**
 * Hook called around the creation of a user: before anything is saved and once the user is
 * completely created.
 */
public interface UserCreationHook {

    void beforeUserCreation(User user);

    void userCreated(User user);
}
