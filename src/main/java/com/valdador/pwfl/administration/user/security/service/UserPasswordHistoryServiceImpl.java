/*
 * Keeps a dated record of each user's password values and uses it to decide whether a password has
 * expired and to find reuse of an earlier one. Every history read goes through one query ordered
 * newest first, which serves both finding the latest entry and trimming old ones. Policy comes
 * from the resolver per user; with no profile, the expiry check answers false and lookups skip
 * trimming. A user with no history gets an entry written on the first expiry check, so the expiry
 * clock starts from that moment.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordHistoryDao;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class UserPasswordHistoryServiceImpl implements UserPasswordHistoryService {

	/**
	 * Milliseconds per day, used to turn an elapsed time into whole days.
	 */
	private static final Long MS_IN_DAY = 1000l * 60 * 60 * 24;

	@Autowired
	private UserPasswordHistoryDao dao;

	@Autowired
	private PasswordPolicyResolverService passwordPolicyResolver;

	@Override
	@Transactional
	public void updateHistory(User user) {
		log.info("Saving password for user {} to password history", user.getUserName());
		// Whatever getPassword returns at this moment is recorded, so the user must already carry
		// the new value; the entry is stamped with the current time.
		UserPasswordHistory history = new UserPasswordHistory(user, user.getPassword(), new Date());
		dao.save(history);
	}

	@Override
	@Transactional
	public List<UserPasswordHistory> findPasswords(User user, String hashedPasswordToFind) {
		Optional<PasswordPolicyProfile> optionalProfile = passwordPolicyResolver.getForUser(user);
		if (optionalProfile.isPresent()) {
			// Trimming runs before the lookup, so a password older than the remembered count can
			// no longer be matched.
			updateRememberedPasswords(optionalProfile.get(), user);
		}

		DetachedCriteria criteria = DetachedCriteria.forClass(UserPasswordHistory.class);
		criteria.add(Restrictions.eq("user.objectId", user.getObjectId()));
		// Matching is plain equality on the stored value, so hashedPasswordToFind must be produced
		// the same way as the stored values.
		criteria.add(Restrictions.eq("password", hashedPasswordToFind));
		return dao.findByCriteria(criteria);
	}

	@Override
	@Transactional
	public boolean hasExpiredPassword(User user) {
		Optional<PasswordPolicyProfile> optionalPasswordProfile = passwordPolicyResolver.getForUser(user);
		if (!optionalPasswordProfile.isPresent()) {
			return false;
		}
		return hasExpiredPassword(optionalPasswordProfile.get(), user);
	}
	
	@Override
	@Transactional
	public boolean hasExpiredPassword(PasswordPolicyProfile profile, User user) {
		Optional<UserPasswordHistory> optionalHistory = findLast(user.getObjectId());
		if (!optionalHistory.isPresent()) {
			log.info("Password history doesn't exist for user {}. Creating new", user.getUserName());
			// With no history yet, the current password is recorded with today's date and is
			// treated as not expired.
			updateHistory(user);
			return false;
		}

		log.info("Password history exists for user {}", user.getUserName());
		UserPasswordHistory history = optionalHistory.get();
		boolean isExpired = isExpired(history, profile.getChangePasswordTime());
		if (isExpired) {
			log.warn("Password is expired for user {}", user.getUserName());
		}
		return isExpired;
	}

	@Override
	@Transactional
	public Optional<UserPasswordHistory> findLast(Long userId) {
		List<UserPasswordHistory> passwords = getPasswordsOrdered(userId);
		if (passwords.isEmpty()) {
			return Optional.empty();
		}
		// The list is ordered newest first, so index 0 is the latest entry.
		return Optional.ofNullable(passwords.get(0));
	}

	private boolean isExpired(UserPasswordHistory history, Long changePasswordTimeDay) {
		if (changePasswordTimeDay != null) {
			long nowMs = new Date().getTime();
			long createdMs = history.getCreated().getTime();
			// Integer division floors to whole days: 30 days and 23 hours elapsed gives 30.
			long diffDay = (nowMs - createdMs) / MS_IN_DAY;
			// Strictly greater, so with a limit of 30 a password counts as expired only once 31
			// full days have passed. A null limit means it never expires.
			return diffDay > changePasswordTimeDay;
		}
		return false;
	}

	@Transactional
	private void updateRememberedPasswords(PasswordPolicyProfile profile, User user) {
		Long passwordsCount = profile.getNumberOfRememberedBackPasswords();
		if (passwordsCount != null) {
			List<UserPasswordHistory> passwords = getPasswordsOrdered(user.getObjectId());
			// Entries past the newest passwordsCount are deleted from the old end of the list.
			// With a count of 3 and 5 entries, indexes 3 and 4 go; a count of 0 removes every
			// entry.
			if (passwords.size() > passwordsCount) {
				log.info("Removing remembered passwords for user {}", user.getUserName());
				for (int i = passwordsCount.intValue(); i < passwords.size(); i++) {
					dao.delete(passwords.get(i));
				}
			}
		}
	}

	private List<UserPasswordHistory> getPasswordsOrdered(Long userId) {
		DetachedCriteria criteria = DetachedCriteria.forClass(UserPasswordHistory.class);
		criteria.add(Restrictions.eq("user.objectId", userId));
		// Newest first. Both findLast and the trimming loop depend on this order.
		criteria.addOrder(Order.desc("created"));
		return dao.findByCriteria(criteria);
	}
}
