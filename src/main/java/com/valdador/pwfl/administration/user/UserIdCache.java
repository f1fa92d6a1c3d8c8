package com.valdador.pwfl.administration.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Translates user names to user ids (objectId) and back, with both directions cached for an hour.
 * Inactive users are found too, as ids stay in indexed data after a deactivation.
 */
@Component
public class UserIdCache {

    /** Returned by getUserIdByUsername for an unknown user name. */
    private static final Long UNKNOWN_USER_ID = 0L;

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private TransactionWrapper transactionWrapper;

    private final LoadingCache<String, Long> idsByUserName = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(new CacheLoader<String, Long>() {
                @Override
                public Long load(String userName) {
                    User user = transactionWrapper.doInHibernateTransaction(
                            session -> userFinder.findByUserName(userName, false));
                    return user != null ? user.getObjectId() : UNKNOWN_USER_ID;
                }
            });

    private final LoadingCache<Long, String> userNamesById = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(new CacheLoader<Long, String>() {
                @Override
                public String load(Long id) {
                    User user = transactionWrapper.doInHibernateTransaction(session -> userFinder.get(id));
                    if (user == null) {
                        throw new UserNotFoundException("User with id [" + id + "] not found");
                    }
                    return user.getUserName();
                }
            });

    /**
     * The id of the user with this name; 0 when there is no such user.
     */
    public Long getUserIdByUsername(String userName) {
        Long id = idsByUserName.getUnchecked(userName);
        if (UNKNOWN_USER_ID.equals(id)) {
            idsByUserName.invalidate(userName);
        }
        return id;
    }

    /**
     * The name of the user with this id; UserNotFoundException when there is no such user.
     */
    public String getUsernameById(Long id) {
        try {
            return userNamesById.getUnchecked(id);
        } catch (UncheckedExecutionException e) {
            if (e.getCause() instanceof UserNotFoundException) {
                throw (UserNotFoundException) e.getCause();
            }
            throw e;
        }
    }
}
