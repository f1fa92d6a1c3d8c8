/*
 * Listens to Hibernate post-update events, registered for the post-commit-update phase, and evicts
 * cached user data once an update has been committed. An updated User clears both that user's
 * entry in UserInfoCache and their menu tabs, keyed by user name. An updated Position or
 * OrganizationalUnit clears the whole UserInfoCache, since any number of users may depend on it.
 */
package com.valdador.pwfl.administration.user.listener;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.persistence.support.hibernate.EntityEventListener;

import lombok.RequiredArgsConstructor;

import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@EntityEventListener("post-commit-update")
public class UserChangeListener implements PostUpdateEventListener {

	private final UserInfoCache userInfoCache;

	private final MenuTabCacheCleaner menuTabCacheCleaner;

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		Object entity = event.getEntity();
		Class<?> clazz = entity.getClass();
		// Exact class comparison, so a subclass or a Hibernate proxy class of these entities
		// matches none of the branches and triggers no eviction.
		if (clazz == User.class) {
			String userName = ((User) entity).getUserName();
			userInfoCache.clear(userName);
			menuTabCacheCleaner.clear(userName);			
		} else if (clazz == Position.class) {
			userInfoCache.clearAll();
		} else if (clazz == OrganizationalUnit.class) {
			userInfoCache.clearAll();
		}
	}

	/**
	 * Returning true for every persister marks the listener as needing post-commit handling, so
	 * eviction happens only after the transaction commits.
	 */
	@Override
	public boolean requiresPostCommitHanding(EntityPersister persister) {
		return true;
	}

}
