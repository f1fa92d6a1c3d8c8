/*
 * Acts as a single UserCreationHook that forwards each event, with its user, through the inherited
 * everyHooks helper to the hooks of that type.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;

@HookType(UserCreationHook.class)
public class UserCreationHookProcessor extends AbstractHookProcessor<UserCreationHook> implements UserCreationHook {

    @Override
    public void beforeUserCreation(final User user) {
        everyHooks(hook -> hook.beforeUserCreation(user));
    }

    @Override
    public void userCreated(final User user) {
        everyHooks(hook -> hook.userCreated(user));
    }
}
