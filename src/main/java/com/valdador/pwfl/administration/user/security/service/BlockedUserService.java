/*
 * Decides whether a user may log in, keeping lockouts as persisted BlockedUser rows and counting
 * failed logins through the inherited register, which is backed by a system cache. isUserBlocked
 * is the main path. A row set by an admin always blocks. Any other row blocks until its profile's
 * unblockAfter minutes pass. A user with no row is blocked once the failed-attempt count reaches
 * the profile's blockAfterLoginAttempts. Profiles come from PasswordPolicyResolverService, so
 * these rules follow the user's group or global policy, and the admin block and unblock calls edit
 * the same rows.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.AbstractFailedLoggingRegister;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.dao.BlockedUserDao;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.SystemCacheId;

import java.util.Date;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class BlockedUserService extends AbstractFailedLoggingRegister {

    /**
     * Period in milliseconds, 5 × 60,000 = 300,000, passed to the superclass constructor together
     * with the failed-login cache id.
     */
    private static Long CLEAR_FAILED_LOGINS_TIME = 5 * 60_000L; // 5 minutes;

    private BlockedUserDao blockedUserDao;

    private PasswordPolicyResolverService passwordProfileResolver;

    private CacheFactory cacheFactory;

    @Autowired
    public BlockedUserService(BlockedUserDao blockedUserDao, PasswordPolicyResolverService passwordProfileResolver,
                              CacheFactory cacheFactory) {
        super(SystemCacheId.BLOCKED_USER_FAILED_LOGGINS_CACHE, CLEAR_FAILED_LOGINS_TIME, cacheFactory);
        this.blockedUserDao = blockedUserDao;
        this.passwordProfileResolver = passwordProfileResolver;
        this.cacheFactory = cacheFactory;
    }

    /**
     * Looks up the one BlockedUser row whose user.objectId matches. A null from the DAO becomes an
     * empty Optional, meaning the user has no lockout record.
     */
    @Transactional
    public Optional<BlockedUser> getForUser(User user) {
        return Optional.ofNullable(blockedUserDao.findOneByProperty("user.objectId", user.getObjectId()));
    }

    /**
     * Not a pure query: it may delete an expired lockout or save a new one. Its answer depends on
     * the current time and on the cached failed-login count, not only on stored rows.
     */
    @Transactional
    public boolean isUserBlocked(User user) {
        String username = user.getUserName();
        Optional<BlockedUser> optionalBlockedUser = getForUser(user);
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
            // The admin flag is checked before expiry, so admin rows are never lifted by the timer
            // below.
            if (blockedUser.getBlockedByAdmin()) {
                log.info("User {} is blocked by admin", username);
                return true;
            }
            // An expired automatic row is deleted and the login is allowed; otherwise the row
            // still stands and the user stays blocked.
            if (shouldUserBeUnblocked(blockedUser)) {
                log.info("Unblocking automatically user {}", username);
                unblockUser(blockedUser);
                return false;
            }
            return true;
        }
        // No row yet, so compare the failed-login count against the user's profile. On reaching
        // the limit, persist a non-admin block whose blockedTime starts the unblock timer now.
        Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
        if (shouldUserBeBlocked(optionalProfile, username)) {
            log.info("Blocking user {} due to maximum invalid login attempts", username);
            blockedUserDao.save(BlockedUser.builder()
                    .blockedByAdmin(false)
                    .blockedTime(new Date())
                    .user(user)
                    .build());
            return true;
        }
        return false;
    }

    /**
     * Returns true when the block has run its course. With no profile at all the user is
     * unblocked. A profile without unblockAfter keeps the block until it is removed explicitly.
     * Otherwise the remaining milliseconds must be zero or less.
     */
    private boolean shouldUserBeUnblocked(BlockedUser blockedUser) {
        User user = blockedUser.getUser();
        Optional<PasswordPolicyProfile> optionalProfile = passwordProfileResolver.getForUser(user);
        if (optionalProfile.isPresent()) {
            PasswordPolicyProfile profile = optionalProfile.get();
            Long unblockAfterMinutes = profile.getUnblockAfter();
            if (unblockAfterMinutes != null) {
                // Example: blocked at 10:00 with unblockAfter 15 and checked at 10:05 gives
                // 600,000 ms left, so the result is false; from 10:15 on the value is 0 or
                // negative and the user is unblocked.
                long timeToUnblock = calculateTimeToUnblock(blockedUser.getBlockedTime(), unblockAfterMinutes);
                if (timeToUnblock > 0) {
                    log.info("User {} is still blocked. Remaining time {} s", user.getUserName(), timeToUnblock / 1000.0);
                    return false;
                }
                log.info("Remaining blocking time expired for user {}. User will be unblocked", user.getUserName());
                return true;
            }
            log.info("User {} will not be ublocked automatically", user.getUserName());
            return false;
        }
        log.info("User {} has not passsword profile and will be unblocked", user.getUserName());
        return true;
    }

    /**
     * Only a profile with blockAfterLoginAttempts set can block; with no profile or a null limit
     * this never blocks.
     */
    private boolean shouldUserBeBlocked(Optional<PasswordPolicyProfile> optionalProfile, String username) {
        if (optionalProfile.isPresent()) {
            PasswordPolicyProfile profile = optionalProfile.get();
            Long maximumAttemptsCount = profile.getBlockAfterLoginAttempts();
            if (maximumAttemptsCount != null) {
                Integer failedLoginAttempts = getFailedLoggingAttemptsCount(username);
                // The limit is inclusive: with a maximum of 3, the third failed attempt already
                // blocks.
                if (failedLoginAttempts >= maximumAttemptsCount) {
                    log.info("User {} has reached maximum of failed login attempts [attempts={}, maximum for user {}]. User will be blocked", username, failedLoginAttempts, maximumAttemptsCount);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the profile's minutes, converted with intValue, to the block time and subtracts the
     * current time, giving the milliseconds left. A positive value means the user is still
     * blocked.
     */
    private long calculateTimeToUnblock(final Date date, final Long unblockAfterMinutes) {
        DateTime blockedDate = new DateTime(date.getTime());
        Long now = (new Date()).getTime();
        Long unblockTime = blockedDate.plusMinutes(unblockAfterMinutes.intValue()).getMillis();
        return unblockTime - now;
    }

    /**
     * Reuses an existing row instead of adding a second one and restarts its blockedTime. Once
     * blockedByAdmin is true, isUserBlocked returns true without consulting the expiry timer.
     */
    @Transactional
    public void blockUserByAdmin(User user) {
        log.info("Blocking user {} by administrator", user.getUserName());
        Optional<BlockedUser> optionalBlockedUser = getForUser(user);
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
            blockedUser.setBlockedByAdmin(true);
            blockedUser.setBlockedTime(new Date());
            blockedUserDao.update(blockedUser);
        } else {
            blockedUserDao.save(BlockedUser.builder()
                    .user(user)
                    .blockedByAdmin(true)
                    .blockedTime(new Date())
                    .build());
        }
    }

    /**
     * Clears the failed-login entry first, then deletes every row matching the user's objectId, so
     * duplicate rows go too. A user with no row only has the count cleared.
     */
    @Transactional
    public void unblockUser(User user) {
        log.info("Unblocking user {}", user.getUserName());
        invalidateFailedLogins(user.getUserName());
        DetachedCriteria criteria = DetachedCriteria.forClass(BlockedUser.class);
        criteria.add(Restrictions.eq("user.objectId", user.getObjectId()));
        blockedUserDao.findByCriteria(criteria)
                .forEach(blockedUser -> blockedUserDao.delete(blockedUser));
    }

    /**
     * Expiry path used by isUserBlocked with the row it already loaded: it deletes just that row,
     * then invalidates the cached failed-login entry for the username.
     */
    @Transactional
    void unblockUser(BlockedUser blockedUser) {
        log.info("Unblocking user {}", blockedUser.getUser().getUserName());
        blockedUserDao.delete(blockedUser);
        invalidateFailedLogins(blockedUser.getUser().getUserName());
    }
}
