package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.core.context.Context;
import com.valdador.pwfl.core.context.ContextNotActiveException;

/**
 * The user on whose behalf the current thread works (a request, a scheduled task, an engine
 * callback). Bound with activate, released with deactivate.
 */
public final class UserContext implements Context {

    private static final String NAME = "user-context";

    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    private final UserInfo user;

    private UserContext(UserInfo user) {
        this.user = user;
    }

    /**
     * Binds the user with this name to the current thread; UserNotFoundException when there is
     * no such user.
     */
    public static UserContext activate(String userName) {
        UserContext context = new UserContext(UserInfoCache.get().get(userName));
        CURRENT.set(context);
        return context;
    }

    public static void deactivate() {
        CURRENT.remove();
    }

    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    /**
     * @throws ContextNotActiveException when no context is active for the thread
     */
    public static UserContext current() {
        UserContext context = CURRENT.get();
        if (context == null) {
            throw new ContextNotActiveException(NAME);
        }
        return context;
    }

    @Override
    public String name() {
        return NAME;
    }

    public UserInfo getUser() {
        return user;
    }
}
