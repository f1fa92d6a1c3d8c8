/*
 * Stores, caches and serves two avatar records per user: a full one and a mini one. Each record
 * holds an optional uploaded image, a generated initials image and a background colour. Reads go
 * through getUserAvatarFromDatabase. When no record exists, it creates both with a random colour,
 * and it renders any missing generated images. Mini records are also served from an in-memory
 * cache keyed by user name. Each write changes the full record first, then the mini one, and then
 * invalidates the user's cache entry. Served bytes prefer the uploaded image over the generated
 * one.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.GraphicUtils;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userAvatarService")
@Provides(UserAvatarService.class)
@Slf4j
public class UserAvatarServiceImpl implements UserAvatarService {

    /**
     * Supplies the random background colour chosen when a user's avatar records are first created.
     */
    private final Random random = new Random();

    @Autowired
    private UserAvatarDao userAvatarDao;

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private UserInfoCache userInfoCache;

    @Autowired
    private UserAvatarImageGenerationService userAvatarImageGenerationService;

    @Autowired
    private MessageHelperBean messageHelperBean;

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Mini avatar snapshots keyed by user name, built in init. Every method that writes a user's
     * records invalidates that user's entry afterwards.
     */
    private PlusWorkflowCache<String, UserAvatarDto> miniAvatarCache;

    @PostConstruct
    private void init() {
        // Entries are refreshed 30 seconds after being written and dropped after one hour. The
        // loader reads the mini record in its own Hibernate transaction, so a first load may
        // create and render the avatars.
        this.miniAvatarCache = cacheFactory.createInMemoryCache(SystemCacheId.MINI_AVATAR_CACHE, InMemoryCacheConfig.<String, UserAvatarDto>builder()
                .refreshAfterWrite(Duration.ofSeconds(30))
                .expireAfterWrite(Duration.ofHours(1))
                .loadFunction(key -> {
                    String userId = key;
                    return transactionWrapper.<UserAvatarDto>doInHibernateTransaction(session -> {
                        final UserAvatar userAvatar = getUserAvatarFromDatabase(userId, true);
                        return new UserAvatarDto(userAvatar);
                    });
                }).build());
    }

    public Optional<byte[]> getUserAvatarImage(final String userName, final boolean miniAvatar) {
        try {
            final UserAvatarDto userAvatar = getUserAvatarDto(userName, miniAvatar);
            // The uploaded image wins. The generated image is used only when nothing was uploaded,
            // and the result is empty if both are null.
            byte[] userAvatarImage = userAvatar.avatar() != null ? userAvatar.avatar() : userAvatar.generatedAvatar();
            return Optional.ofNullable(userAvatarImage);
        } catch (final UserNotFoundException e) {
            // createAvatar throws this for unknown user names. Here it becomes an empty result
            // instead of an error.
            return Optional.empty();
        }
    }

    @Transactional
    public UserAvatar getUserAvatar(final String userName, final boolean mini) {
        return getUserAvatarFromDatabase(userName, mini);
    }

    private UserAvatarDto getUserAvatarDto(final String userName, final boolean mini) {
        if (mini) {
            // Only mini reads use the cache. Full reads always open a new transaction and hit the
            // database.
            return getMiniUserAvatar(userName);
        } else {
            return transactionWrapper.<UserAvatarDto>doInHibernateTransaction(session-> {
                final UserAvatar fullUserAvatar = getFullUserAvatar(userName);
                return new UserAvatarDto(fullUserAvatar);
            });
        }
    }

    @Transactional
    public Optional<byte[]> saveUserAvatar(final String userName, final byte[] avatar, final Rectangle rect) throws IOException {
        // Both sizes are cut from the same rectangle of the upload, at 150 and 30 pixels, matching
        // the sizes of the generated avatars.
        final byte[] avatarScaled = GraphicUtils.cutAndResizeImage(avatar, rect, 150);
        final byte[] avatarScaledMini = GraphicUtils.cutAndResizeImage(avatar, rect, 30);

        final UserAvatar avatarInBase = getUserAvatarFromDatabase(userName, false);
        avatarInBase.setAvatar(avatarScaled);
        userAvatarDao.update(avatarInBase);
        final UserAvatar miniAvatar = getUserAvatarFromDatabase(userName, true);
        // If the 30-pixel result is null, the 150-pixel image is stored in the mini record
        // instead.
        miniAvatar.setAvatar(avatarScaledMini == null ? avatarScaled : avatarScaledMini);
        userAvatarDao.update(miniAvatar);
        // Invalidating after both updates makes the next mini read reload the new image instead of
        // returning the cached snapshot.
        miniAvatarCache.invalidate(userName);
        return Optional.ofNullable(avatarScaled);
    }

    @Override
    public boolean hasAvatar(final String userName) {
        // Checks only the uploaded image of the (normally cached) mini record. A generated
        // initials image does not count as having an avatar.
        return getUserAvatarDto(userName, true).avatar() != null;
    }

    @Transactional
    public void resetAvatar(final String userName) {
        final UserAvatar userAvatar = getUserAvatarFromDatabase(userName, false);
        // Only the uploaded image is cleared. The generated image stays, so reads fall back to the
        // initials avatar.
        userAvatar.setAvatar(null);
        userAvatarDao.update(userAvatar);
        final UserAvatar miniUserAvatar = getUserAvatarFromDatabase(userName, true);
        miniUserAvatar.setAvatar(null);
        userAvatarDao.update(miniUserAvatar);
        miniAvatarCache.invalidate(userName);
    }

    @Transactional
    public void resetGeneratedAvatar(final String userName) {
        final UserAvatar userAvatar = getUserAvatarFromDatabase(userName, false);
        // Nulled generated images are re-rendered on the next getUserAvatarFromDatabase call,
        // using the current colour and initials.
        userAvatar.setGeneratedAvatar(null);
        userAvatarDao.update(userAvatar);
        final UserAvatar miniUserAvatar = getUserAvatarFromDatabase(userName, true);
        miniUserAvatar.setGeneratedAvatar(null);
        userAvatarDao.update(miniUserAvatar);
        miniAvatarCache.invalidate(userName);
    }

    @Override
    @Transactional
    public void deleteAvatar(final String userName) {
        final UserAvatar userAvatar = getUserAvatarFromDatabase(userName, false);
        // Fetching first may create and render a record only to delete it. After deletion, the
        // next read recreates both records with a new random colour.
        userAvatarDao.delete(userAvatar);
        final UserAvatar miniUserAvatar = getUserAvatarFromDatabase(userName, true);
        userAvatarDao.delete(miniUserAvatar);
        miniAvatarCache.invalidate(userName);
    }

    @Transactional
    public void changeBackgroundColor(final String userName, final DivanteColor backgroundColor) {
        final UserAvatar userAvatar = getUserAvatarFromDatabase(userName, false);
        userAvatar.setBackgroundColor(backgroundColor);
        userAvatarDao.update(userAvatar);
        final UserAvatar miniUserAvatar = getUserAvatarFromDatabase(userName, true);
        miniUserAvatar.setBackgroundColor(backgroundColor);
        userAvatarDao.update(miniUserAvatar);
        // Clearing the generated images forces the next read to re-render them in the new colour.
        // resetGeneratedAvatar also invalidates the cache entry.
        resetGeneratedAvatar(userName);
    }

    @Override
    @Transactional
    public void createAvatar(final String userName) {
        final List<DivanteColor> colors = DivanteColor.getColorsForAvatar();
        // nextInt(size) picks an index from 0 to size - 1. An empty colour list makes it throw
        // IllegalArgumentException.
        final DivanteColor backgroundColor = colors.get(random.nextInt(colors.size()));
        final User user = userFinder.findByUserName(userName);
        if (user != null) {
            final UserAvatar userAvatar = UserAvatar.builder()
                    .user(user)
                    .mini(false)
                    .backgroundColor(backgroundColor).build();
            // Both records get the same colour and no images. The initials images are rendered
            // later, by the first read that finds them null.
            userAvatarDao.save(userAvatar);
            final UserAvatar miniUserAvatar = UserAvatar.builder()
                    .user(user)
                    .mini(true)
                    .backgroundColor(backgroundColor).build();
            userAvatarDao.save(miniUserAvatar);
        } else {
            throw new UserNotFoundException(messageHelperBean.getMessage("Nie_znaleziono_uzytkownika_o_loginie", userName));
        }
    }

    @Override
    public DivanteColor getUserBackgroundColor(final String userName) {
        return getUserAvatarDto(userName, true).backgroundColor();
    }

    private UserAvatar getFullUserAvatar(final String userName) {
        return getUserAvatarFromDatabase(userName, false);
    }

    private UserAvatarDto getMiniUserAvatar(final String userName) {
        try {
            // A null result or any cache error falls through to the direct database read below.
            final UserAvatarDto miniUserAvatar = miniAvatarCache.get(userName);
            if (miniUserAvatar != null) {
                return miniUserAvatar;
            }
        } catch (final Exception e) {
            log.warn("Problem with reading mini avatar for username \"{}\" from cache. ", userName, e);
        }
        return transactionWrapper.<UserAvatarDto>doInHibernateTransaction(session-> {
            final UserAvatar userAvatar = getUserAvatarFromDatabase(userName, true);
            return new UserAvatarDto(userAvatar);
        });
    }

    private UserAvatar getUserAvatarFromDatabase(final String userName, final boolean mini) {
        // When no record exists, createAvatar saves both sizes and the lookup is repeated. The
        // second get() expects the just-saved record to be found.
        final UserAvatar userAvatar = userAvatarDao.findByUserName(userName, mini)
                .orElseGet(() -> {
                    createAvatar(userName);
                    return userAvatarDao.findByUserName(userName, mini).get();
                });

        // A missing generated image on either record triggers rendering of both sizes. They are
        // looked up again by user name rather than taken from this instance.
        if (userAvatar.getGeneratedAvatar() == null) {
            generateAvatarImages(userName);
        }
        return userAvatar;
    }

    private void generateAvatarImages(final String userName) {
        try {
            // Initials come from the user info cache. Each size takes its colour from its own
            // record.
            final UserInfo userInfo = userInfoCache.get(userName);
            final UserAvatar userAvatar = userAvatarDao.findByUserName(userName, false).get();
            final BufferedImage fullAvatarImage = userAvatarImageGenerationService.generateFullAvatarInitialsImage(userInfo.getInitials(), userAvatar.getBackgroundColor());
            userAvatar.setGeneratedAvatar(userAvatarImageGenerationService.convertToByteArray(fullAvatarImage));
            userAvatarDao.update(userAvatar);

            final UserAvatar userAvatarMini = userAvatarDao.findByUserName(userName, true).get();
            final BufferedImage miniAvatarImage = userAvatarImageGenerationService.generateMiniAvatarInitialsImage(userInfo.getInitials(), userAvatarMini.getBackgroundColor());
            userAvatarMini.setGeneratedAvatar(userAvatarImageGenerationService.convertToByteArray(miniAvatarImage));
            userAvatarDao.update(userAvatarMini);
        } catch (final Exception e) {
            // Rendering errors are logged and swallowed. The generated images stay null, so the
            // next read tries again.
            log.warn(messageHelperBean.getMessage("Blad_podczas_generowania_avatarow_uzytkownika"), e);
        }
    }
}
