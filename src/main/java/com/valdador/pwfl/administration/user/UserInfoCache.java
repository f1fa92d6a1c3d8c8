/*
 * Caches up to 2000 UserInfo snapshots keyed by user name, each built on demand from a user loaded
 * with its groups and position hierarchy inside a Hibernate transaction. The class is its own
 * Guava loader, so a miss in get calls load, and a missing user reaches callers as
 * UserNotFoundException instead of a wrapped exception. As an entity listener it empties the whole
 * cache after committed updates to User, Position or OrganizationalUnit. Callers can also evict
 * single names with clear or everything with clearAll.
 */
package com.valdador.pwfl.administration.user;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.persistence.support.hibernate.EntityEventListener;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;

import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

@Component
@EntityEventListener("post-commit-update")
public class UserInfoCache extends CacheLoader<String, UserInfo> implements PostUpdateEventListener {

	private final UserService userService;
	
    /**
     * Passing this makes load the loader; once the size bound is reached, Guava evicts entries it
     * judges least recently used.
     */
    private final LoadingCache<String, UserInfo> cache = CacheBuilder.newBuilder()
        .maximumSize(2000)
        .build(this);
	
	// lazy: UserService reaches back here (UserServiceImpl -> UserAvatarServiceImpl -> UserInfoCache)
	@Autowired
	public UserInfoCache(@Lazy final UserService userService) {
		Assert.notNull(userService, "userService is required");
		this.userService = userService;
	}
    
	public static UserInfoCache get() {
		return SpringContext.getBean(UserInfoCache.class);
	}

	/**
	 * Failed loads are not stored, so a later call for the same name retries the database;
	 * failures other than UserNotFoundException are rethrown still wrapped.
	 */
	public UserInfo get(final String user) {
		try {
			return cache.getUnchecked(user);
		} catch (UncheckedExecutionException e) {
			if (e.getCause() instanceof UserNotFoundException) {
				throw (UserNotFoundException) e.getCause();
			}
			throw e;
		}
	}
	
    public void clear(final String... users) {
		// Names that are not cached are ignored, and calling with no arguments evicts nothing.
		cache.invalidateAll(Arrays.asList(users));
	}

	public void clearAll() {
		cache.invalidateAll();
	}
	
	@Override
	public UserInfo load(final String key) throws Exception {
		// The fetch and the UserInfo construction both run inside this transaction, so the
		// requested associations are read while the session is open.
		TransactionTemplate tx = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		return tx.execute(new TransactionCallback<UserInfo>() {
			public UserInfo doInTransaction(TransactionStatus status) {
				User user = userService.getUser(key, "groups", 
						"positions.organizationalUnit", 
						"positions", 
						"positions.higherPosition", 
						"positions.higherPosition.user");
				if (user != null) {
					return new UserInfo(user);
				} else {
					// Guava wraps this in UncheckedExecutionException, which get unwraps again.
					throw new UserNotFoundException(key); 
				}
			}
		});
	}

	@Override
	public boolean requiresPostCommitHanding(final EntityPersister persister) {
		// Asks for post-commit handling for every entity type; filtering by class happens in
		// onPostUpdate.
		return true;
	}

	@Override
	public void onPostUpdate(final PostUpdateEvent event) {
		Object entity =  event.getEntity();
		// Classes are compared exactly, so subclasses or proxy classes of these entities do not
		// match and leave the cache as it is.
		Class<?> entityClass = entity.getClass();
		
		// Position or unit changes can affect any user's info, such as a superior or unit name, so
		// the whole cache is dropped; a user change also drops the whole cache, since the entry may
		// still be held under a former user name.
		if (entityClass == User.class) {
			clearAll();
		} else if (entityClass == Position.class) {
			clearAll();
		} else if (entityClass == OrganizationalUnit.class) {
			clearAll();
		}
	}
	
}
