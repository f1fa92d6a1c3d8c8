/*
 * Backs the dashboard service with DAOs and helper beans. It works out which dashboard a user or
 * group gets by default, by walking a fixed chain of stored defaults and then falling back. It
 * creates, updates and deletes user dashboards, copies gadgets from one dashboard into another,
 * and adds, lays out and configures gadgets. It also manages per-locale translations of user
 * dashboards, which are read through a shared translation cache. Write operations first check
 * permission through the authorization helper. Several steps call back through the injected `self`
 * bean rather than `this`.
 */
package com.valdador.pwfl.dashboard.internal;

import com.talrarex.util.Authorization;
import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardProperties;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.Errors;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.web.support.AddGadgetResult;
import com.valdador.plugin.dashboard.web.support.GadgetAppendLayout;
import com.valdador.plugin.dashboard.web.support.UpdateForm;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.exception.DashboardAlreadyExistsException;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.exception.GadgetNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.dashboard.internal.support.DashboardAuthorizationHelper;
import com.valdador.pwfl.dashboard.internal.support.DashboardMapper;
import com.valdador.pwfl.dashboard.internal.support.GadgetPropertiesHelper;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DashboardTranslationDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;
import com.valdador.pwfl.dashboard.persistence.GadgetDao;
import com.valdador.pwfl.dashboard.persistence.GadgetPropertyDao;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Provides(DashboardService.class)
@Transactional
public class DashboardServiceImpl implements DashboardService {

        /**
         * Source of system dashboards and of their per-user and per-group default assignments; it
         * is consulted alternately with defaultDashboardDao in the resolution chains below.
         */
        @Autowired
        private SystemDashboardService systemDashboardService;

        @Autowired
        private DashboardDao dashboardDao;

        /**
         * Stores which user dashboard or system dashboard is the default for a user or a group,
         * and also supplies the oldest available dashboard as a last resort.
         */
        @Autowired
        private DefaultDashboardDao defaultDashboardDao;

        @Autowired
        private MessageHelperBean messageHelper;

        /**
         * Central place for the read, write and admin checks; the require* methods are expected to
         * throw, while canRead returns a flag.
         */
        @Autowired
        private DashboardAuthorizationHelper authorizationHelper;

        @Autowired
        private UserService userService;

        /**
         * Returns whatever the DAO lists, with no permission filtering applied here.
         */
        @Override
        public List<UserDashboard> getAll() {
                return dashboardDao.getAll();
        }

        /**
         * Resolves the current user's start dashboard in five steps: the user's own default user
         * dashboard, then the user's default system dashboard, then the group default user
         * dashboard, then the group default system dashboard, and finally the oldest dashboard the
         * DAO reports as available. The first non-null or present hit wins.
         */
        @Override
        public Dashboard getDefaultOrOldestDashboard() {
                // The current user is read again through the user service by name with the
                // "groups" argument, the same form used before the group-based lookups in the
                // other default resolvers.
                User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");

                // User default dashboard
                UserDashboard userDashboard = defaultDashboardDao.getDefaultUserDashboardForUser(user);
                if (userDashboard != null) {
                        return userDashboard;
                }

                Optional<SystemDashboard> systemDashboard = systemDashboardService.findDefaultSystemDashboardForUser(user);
                if (systemDashboard.isPresent()) {
                        return systemDashboard.get();
                }

                // User group default dashboard
                userDashboard = defaultDashboardDao.getDefaultUserDashboardForUserGroup(user);
                if (userDashboard != null) {
                        return userDashboard;
                }

                systemDashboard = systemDashboardService.findDefaultSystemDashboardForUserGroup(user);
                if (systemDashboard.isPresent()) {
                        return systemDashboard.get();
                }

                // Unlike getDefaultDashboard(User), this path never falls back to the first listed
                // system dashboard; whatever the DAO returns, possibly null, is passed straight
                // through.
                return defaultDashboardDao.getOldestAvailableDashboard(user);
        }

        @Override
        public Dashboard getDefaultDashboard() {
                User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");

                return getDefaultDashboard(user);
        }

        /**
         * Same first four steps as getDefaultOrOldestDashboard. When none of them matches, it
         * falls back to the first system dashboard listed for the user, then to the first user
         * dashboard the DAO finds available, and returns null when both are empty.
         */
        @Override
        public Dashboard getDefaultDashboard(User user) {
                Assert.notNull(user, "User must not be null");

                // User default dashboard
                UserDashboard userDashboard = defaultDashboardDao.getDefaultUserDashboardForUser(user);
                if (userDashboard != null) {
                        return userDashboard;
                }

                Optional<SystemDashboard> systemDashboard = systemDashboardService.findDefaultSystemDashboardForUser(user);
                if (systemDashboard.isPresent()) {
                        return systemDashboard.get();
                }

                // User group default dashboard
                userDashboard = defaultDashboardDao.getDefaultUserDashboardForUserGroup(user);
                if (userDashboard != null) {
                        return userDashboard;
                }

                systemDashboard = systemDashboardService.findDefaultSystemDashboardForUserGroup(user);
                if (systemDashboard.isPresent()) {
                        return systemDashboard.get();
                }

                systemDashboard = systemDashboardService.getSystemDashboardsForUser(user).stream().findFirst();
                if (systemDashboard.isPresent()) {
                        return systemDashboard.get();
                }

                // The DAO's Optional is unwrapped with orElse(null), so an empty result reaches
                // the caller as null rather than as an exception.
                return (Dashboard) dashboardDao.findFirstAvailableDashboard(user).orElse(null);
        }

        /**
         * Group resolution has only three steps: the group's default user dashboard, the group's
         * default system dashboard, then the first system dashboard listed for the group. Null is
         * returned if there is none.
         */
        @Override
        public Dashboard getDefaultDashboard(UserGroup group) {
                Assert.notNull(group, "Group must not be null");

                UserDashboard userDashboard = defaultDashboardDao.getDefaultUserDashboardForGroup(group);
                if (userDashboard != null) {
                        return userDashboard;
                }

                Optional<SystemDashboard> systemDashboard = systemDashboardService.findDefaultSystemDashboardForGroup(group);
                if (systemDashboard.isPresent()) {
                        return systemDashboard.get();
                }
                return systemDashboardService.getSystemDashboardsForGroup(group).stream().findFirst().orElse(null);
        }

        @Override
        public UserDashboard getDashboard(Long id) {
                // Always checks the current user's read permission.
                return getDashboard(id, true);
        }

        /**
         * Loads the dashboard with its "dashboardGadgets" and returns null both when the id is
         * unknown and when the current user may not read it, so callers cannot tell the two cases
         * apart. checkPermission is a boxed Boolean that is unboxed in the if, so it must not be
         * null.
         */
        @Override
        public UserDashboard getDashboard(Long id, Boolean checkPermission) {
                Assert.notNull(id, "Dashboard id must not be null");

                UserDashboard dashboard = dashboardDao.get(id, "dashboardGadgets");
                if (dashboard == null) {
                        return null;
                }

                if (checkPermission) {
                        User user = userService.getUser(UserContext.current().getUser().getUserName());

                        if (!authorizationHelper.canRead(dashboard, user)) {
                                return null;
                        }
                }

                return dashboard;
        }

        /**
         * Turns the null from getDashboard into DashboardNotFoundException, so a dashboard the
         * user cannot read is also reported as not found.
         */
        @Override
        public UserDashboard getRequiredDashboard(Long id) throws UnauthorizedException, DashboardNotFoundException {
                UserDashboard dashboard = getDashboard(id);
                if (dashboard == null) {
                        throw new DashboardNotFoundException(id);
                }
                return dashboard;
        }

        // CRUD

        @Override
        public Dashboard createDashboard(DashboardProperties properties) throws DashboardAlreadyExistsException {
                User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");

                return doCreateDashboard(user, properties);
        }

        /**
         * Creating for someone else, or for a null user, requires the current user to have admin
         * rights. A null user that passes the admin check still fails the not-null assertion in
         * doCreateDashboard.
         */
        @Override
        public Dashboard createDashboard(User user, DashboardProperties properties) throws DashboardAlreadyExistsException, UnauthorizedException {
                User currentUser = userService.getUser(UserContext.current().getUser().getUserName(), "groups");

                // Users are compared by user name rather than by object identity, because the two
                // User instances come from different lookups.
                if (user == null || !currentUser.getUserName().equals(user.getUserName())) {
                        authorizationHelper.requireAdminRights(currentUser);
                }

                return doCreateDashboard(user, properties);
        }

        /**
         * Dashboard names must be unique per owner: an existing dashboard with the same owner and
         * name raises DashboardAlreadyExistsException before anything is saved. Spring's Assert
         * throws IllegalArgumentException on a null user, null properties or a blank name.
         */
        private Dashboard doCreateDashboard(User user, DashboardProperties properties) {

                Assert.notNull(user, "User must not be null");
                Assert.notNull(properties, "DashboardProperties must not be null");
                Assert.hasText(properties.getName(), "Name must not be empty");

                Optional<UserDashboard> existingDashboard = dashboardDao.findDashboardByUserAndName(user, properties.getName());
                if (existingDashboard.isPresent()) {
                        logger.error(String.format("Dashboard with \"%s\" name already exists for user %s", properties.getName(), user.getUserName()));
                        // The exception carries a localized message from the message helper plus
                        // the clashing name, for the caller to display.
                        throw new DashboardAlreadyExistsException(messageHelper.getMessage("Pulpit_juz_istnieje"), properties.getName());
                }

                UserDashboard dashboard = new UserDashboard();
                dashboard.setName(properties.getName());
                dashboard.setDescription(properties.getDescription());
                dashboard.setOwner(user);
                dashboard.setCreationDate(new Date());
                // A non-blank abbreviation is stored upper-cased, for example "hr" becomes "HR",
                // while a blank one such as "  " is stored as null.
                dashboard.setAbbreviation(StringUtils.isNotBlank(properties.getAbbreviation()) ? properties.getAbbreviation().toUpperCase() : null);
                // A blank colour falls back to the code of the BLUE constant.
                dashboard.setColor(StringUtils.isNotBlank(properties.getColor()) ? properties.getColor() : DivanteColor.BLUE.getCode());
                dashboard.setHideCopyButton(properties.isHideCopyButton());

                logger.info("Creating dashboard [{}] for user [{}]", dashboard, user.getUserName());

                dashboardDao.save(dashboard);
                return dashboard;
        }

        /**
         * Deleting an unknown id is a silent no-op. For an existing dashboard, write permission is
         * required, and the translation cache entries for that id are dropped after the delete.
         */
        @Override
        public void deleteDashboard(Long id) {
                Assert.notNull(id, "Dashboard id must not be null");

                UserDashboard dashboard = dashboardDao.get(id);
                if (dashboard == null) {
                        return;
                }

                authorizationHelper.requireWritePermission(dashboard);

                dashboardDao.delete(dashboard);
                configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.USER_DASHBOARD, id);
        }

        /**
         * Copies each gadget's in-memory property values into its persisted property map, then
         * merges the dashboard and drops its cached translations. The argument is cast to
         * UserDashboard, so any other Dashboard type fails with ClassCastException.
         * checkPermission is unboxed and must not be null.
         */
        @Override
        public void updateDashboard(Dashboard dashboard, Boolean checkPermission) throws UnauthorizedException {
                Assert.notNull(dashboard, "Dashboard must not be null");

                UserDashboard userDashboard = (UserDashboard) dashboard;

                if (checkPermission) {
                        authorizationHelper.requireWritePermission(userDashboard);
                }

                // Update persisted properties and add missing persisted ones
                for (DashboardGadget gadget : userDashboard.getDashboardGadgets()) {
                        // Gadgets whose definition is not available are skipped, so their
                        // persisted properties stay as they are.
                        if (gadget.isAvailable()) {
                                Map<String, DashboardGadgetProperty> persisted = gadget.getPersistedProperties();
                                for (Property<?> property : gadget.getProperties().values()) {
                                        DashboardGadgetProperty persistedProperty = persisted.get(property.getName());

                                        // A property with no persisted counterpart yet gets a new
                                        // DashboardGadgetProperty bound to this gadget, added to
                                        // the map under the property name; an existing one just
                                        // has its raw value overwritten.
                                        if (persistedProperty == null) {
                                                persisted.put(property.getName(),
                                                        new DashboardGadgetProperty(property.getName(), property.getRawValue(), gadget));
                                        } else {
                                                persistedProperty.setValue(property.getRawValue());
                                        }
                                }
                        }
                }

                dashboardDao.merge(userDashboard);

                configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.USER_DASHBOARD, userDashboard.getId());
        }

        @Override
        public void updateDashboard(Dashboard dashboard) throws UnauthorizedException {
                updateDashboard(dashboard, true);
        }

        /**
         * Appends copies of every gadget of baseDashboard to targetDashboard. A null base
         * dashboard does nothing, and the target needs both write and read permission. Each copy
         * keeps the source key and layout, is saved on its own, and the target is merged once at
         * the end.
         */
        @Override
        public void importGadgets(Dashboard targetDashboard, Dashboard baseDashboard) throws UnauthorizedException {
                Assert.notNull(targetDashboard, "Dashboard must not be null");

                if (baseDashboard == null) return;

                UserDashboard dashboard = (UserDashboard) targetDashboard;

                authorizationHelper.requireWritePermission(dashboard);
                authorizationHelper.requireReadPermission(dashboard);

                // Import skopiowanych gadgetów
                for (Gadget gadget : baseDashboard.getGadgets()) {
                        DashboardGadget gadgetCopy = new DashboardGadget();
                        gadgetCopy.setDashboard(dashboard);
                        gadgetCopy.setKey(gadget.getKey());
                        gadgetCopy.setLayout(gadget.getLayout());

                        // Gadgets of user dashboards carry their persisted properties verbatim.
                        // System gadgets copy their live properties instead, with the tile gadget
                        // key treated specially. A gadget of neither type gets only its key and
                        // layout.
                        if (gadget instanceof DashboardGadget) {
                                for (DashboardGadgetProperty property : ((DashboardGadget) gadget).getPersistedProperties().values()) {
                                        copyPersistedProperty(property.getName(), property.getValue(), gadgetCopy);
                                }
                        } else if (gadget instanceof SystemDashboardGadget) {
                                // For the tile gadget, the name and hasCustomName properties are
                                // rewritten so that the copy shows the same text as the source;
                                // all other properties are copied raw.
                                if (gadget.getKey().equals("com.valdador.plugin-favourites:tile-gadget")) {
                                        for (Property<?> property : gadget.getProperties().values()) {
                                                if (property.getName().equals("name")) {
                                                        copyTileGadgetNameProperty(property, gadget.getProperties().values(), gadgetCopy);
                                                } else if (property.getName().equals("hasCustomName")) {
                                                        copyTileGadgetHasCustomNameProperty(property, gadgetCopy);
                                                } else {
                                                        copyPersistedProperty(property.getName(), property.getRawValue(), gadgetCopy);
                                                }
                                        }
                                } else {
                                        for (Property<?> property : gadget.getProperties().values()) {
                                                copyPersistedProperty(property.getName(), property.getRawValue(), gadgetCopy);
                                        }
                                }
                        }
                        gadgetDao.save(gadgetCopy);
                }
                dashboardDao.merge(dashboard);
        }

        /**
         * Stores the tile's display name in the copy. When the source has hasCustomName "false"
         * (case-insensitive), the stored raw value is treated as a message key and resolved now.
         * For example, raw name "k" with hasCustomName "false" is stored as the text messageHelper
         * returns for "k"; otherwise the raw name is kept.
         */
        private void copyTileGadgetNameProperty(Property<?> property, Collection<Property<?>> properties,
                                                DashboardGadget gadgetCopy) {
                boolean hasCustomNamePropertySetToFalse = properties.stream()
                        .anyMatch(otherProperty ->
                                otherProperty.getName().equals("hasCustomName") && otherProperty.getRawValue().equalsIgnoreCase("false"));

                String value = hasCustomNamePropertySetToFalse ?
                        messageHelper.getMessage(property.getRawValue()) : property.getRawValue();

                DashboardGadgetProperty propertyCopy = new DashboardGadgetProperty();
                propertyCopy.setName(property.getName());
                propertyCopy.setValue(value);
                propertyCopy.setGadget(gadgetCopy);
                gadgetCopy.getPersistedProperties().put(propertyCopy.getName(), propertyCopy);
        }

        /**
         * The copy always gets hasCustomName "true", whatever the source had, because
         * copyTileGadgetNameProperty has already stored resolved text that must not be treated as
         * a message key again.
         */
        private void copyTileGadgetHasCustomNameProperty(Property<?> property, DashboardGadget gadgetCopy) {
                DashboardGadgetProperty propertyCopy = new DashboardGadgetProperty();
                propertyCopy.setName(property.getName());
                propertyCopy.setValue("true");
                propertyCopy.setGadget(gadgetCopy);
                gadgetCopy.getPersistedProperties().put(propertyCopy.getName(), propertyCopy);
        }

        /**
         * Properties are keyed by name, so copying a name a second time replaces the earlier copy
         * for the same gadget.
         */
        private void copyPersistedProperty(String propertyName, String propertyValue, DashboardGadget gadgetCopy) {
                DashboardGadgetProperty propertyCopy = new DashboardGadgetProperty();
                propertyCopy.setName(propertyName);
                propertyCopy.setValue(propertyValue);
                propertyCopy.setGadget(gadgetCopy);
                gadgetCopy.getPersistedProperties().put(propertyCopy.getName(), propertyCopy);
        }

        // Default

        @Override
        public void setUserDefaultDashboard(User user, Dashboard dashboard) throws UnauthorizedException {
                Assert.notNull(user, "User must not be null");

                authorizationHelper.requireReadPermission(dashboard);

                if (dashboard instanceof UserDashboard) {
                        defaultDashboardDao.setDefaultUserDashboardForUser(user, (UserDashboard) dashboard);
                } else if (dashboard instanceof SystemDashboard) {
                        defaultDashboardDao.setDefaultSystemDashboardForUser(user, (SystemDashboard) dashboard);
                } else {
                        throw new IllegalArgumentException("Unrecognized dashboard type");
                }
        }

        /**
         * Removes the stored default for the user through the DAO, with no permission check in
         * this method.
         */
        @Override
        public void deleteUserDefaultDashboard(User user) {
                defaultDashboardDao.deleteByUser(user);
        }

        /**
         * Only an admin, judged by the current user, may set a group default. The dashboard itself
         * gets no read check here, and types other than user or system dashboard are rejected as
         * in setUserDefaultDashboard.
         */
        @Override
        public void setGroupDefaultDashboard(UserGroup group, Dashboard dashboard) throws UnauthorizedException {
                Assert.notNull(group, "Group must not be null");

                User user = userService.getUser(UserContext.current().getUser().getUserName());
                authorizationHelper.requireAdminRights(user);

                if (dashboard instanceof UserDashboard) {
                        defaultDashboardDao.setDefaultUserDashboardForGroup(group, (UserDashboard) dashboard);
                } else if (dashboard instanceof SystemDashboard) {
                        defaultDashboardDao.setDefaultSystemDashboardForGroup(group, (SystemDashboard) dashboard);
                } else {
                        throw new IllegalArgumentException("Unrecognized dashboard type");
                }
        }

        // Gadgets

        @Override
        public Gadget getGadget(Long id) throws UnauthorizedException {
                Assert.notNull(id, "Gadget id must not be null");

                Gadget gadget = gadgetDao.get(id);
                if (gadget == null) {
                        throw new GadgetNotFoundException(id);
                }
                authorizationHelper.requireReadPermission(gadget.getDashboard());
                return gadget;
        }

        /**
         * Builds a new gadget from the definition registered for the key, attaches it to the
         * dashboard and saves it. A blank key fails the assertion, and an unregistered key raises
         * IllegalArgumentException. Write permission is checked before the registry lookup.
         */
        @Override
        public Gadget addGadget(Dashboard dashboard, String gadgetKey) throws UnauthorizedException {
                Assert.notNull(dashboard, "Dashboard must not be null");
                Assert.hasText(gadgetKey, "Gadget key must not be empty");

                UserDashboard userDashboard = (UserDashboard) dashboard;

                authorizationHelper.requireWritePermission(userDashboard);

                Optional<GadgetDefinition> definition = gadgetDefinitionRegistry.getByGadgetKey(gadgetKey);
                if (!definition.isPresent()) {
                        throw new IllegalArgumentException("Gadget with key [" + gadgetKey + "] not found in plugin framework");
                }

                DashboardGadget dashboardGadget = new DashboardGadget(definition.get());
                dashboardGadget.setDashboard(userDashboard);

                gadgetDao.save(dashboardGadget);

                return dashboardGadget;
        }

        /**
         * Looks the gadget up on the dashboard itself before checking write permission, then
         * deletes it through the gadget DAO.
         */
        @Override
        public void removeGadget(Dashboard dashboard, Long gadgetId) {
                Assert.notNull(dashboard, "Dashboard must not be null");
                Assert.notNull(gadgetId, "Gadget id must not be null");

                UserDashboard userDashboard = (UserDashboard) dashboard;
                DashboardGadget gadget = userDashboard.getGadget(gadgetId);

                authorizationHelper.requireWritePermission(userDashboard);

                gadgetDao.delete(gadget);
        }

        //Dashboard Translations

        @Override
        public List<UserDashboardTranslation> getUserDashboardTranslationsForLocale(Locale locale, String... joins) {
                return translationDao.findByLocale(locale, joins);
        }

        /**
         * An unknown translation id raises ServiceException with a localized message that includes
         * the id. Otherwise only the value is replaced.
         */
        @Override
        public void updateUserDashboardTranslation(Long id, String newValue) {
                UserDashboardTranslation userDashboardTranslation = translationDao.get(id);
                if (userDashboardTranslation == null) {
                        throw new ServiceException(messageHelper.getMessage("Tlumaczenie_pulpitu_uzytkownika_nie_istnieje", id));
                }
                userDashboardTranslation.setValue(newValue);
                translationDao.update(userDashboardTranslation);
        }

        @Override
        public void deleteUserDashboardTranslation(Long id) {
                UserDashboardTranslation userDashboardTranslation = translationDao.get(id);
                if (userDashboardTranslation == null) {
                        throw new ServiceException(messageHelper.getMessage("Tlumaczenie_pulpitu_uzytkownika_nie_istnieje", id));
                }
                translationDao.delete(userDashboardTranslation);
        }

        /**
         * userDashboardId is used only when the translation has no entity yet; a translation that
         * already carries an entity keeps it, and the id is then ignored. The DAO's save result is
         * returned as the new id.
         */
        @Override
        public Long addUserDashboardTranslation(Long userDashboardId, UserDashboardTranslation userDashboardTranslation) {
                if (userDashboardTranslation.getTranslatedEntity() == null) {
                        UserDashboard userDashboard = dashboardDao.get(userDashboardId);
                        if (userDashboard == null) {
                                throw new ServiceException(messageHelper.getMessage("Pulpit_uzytkownika_nie_istnieje", userDashboardId));
                        }
                        userDashboardTranslation.setTranslatedEntity(userDashboard);
                }

                validateUserDashboardTranslation(userDashboardTranslation);

                return translationDao.save(userDashboardTranslation);
        }

        /**
         * Requires both an entity and a field type, and rejects a translation the DAO already
         * reports as existing, with a ServiceException naming the entity id. The duplicate rule
         * itself lives in translationExists.
         */
        private void validateUserDashboardTranslation(UserDashboardTranslation userDashboardTranslation) {
                if (userDashboardTranslation.getTranslatedEntity() == null
                        || userDashboardTranslation.getTranslatedFieldType() == null) {
                        throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
                }
                if (translationDao.translationExists(userDashboardTranslation)) {
                        throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_pulpitu_uzytkownika_juz_istnieje", userDashboardTranslation.getTranslatedEntity().getId()));
                }
        }

        @Override
        public void deleteUserDashboardTranslationsForLocale(Locale locale) {
                // Deletes the locale's translations one by one through the DAO, in the order
                // findByLocale returns them.
                translationDao.findByLocale(locale).forEach(translation -> translationDao.delete(translation));
        }

        @Override
        public String getUserDashboardTranslation(Long entityId, TranslatedFieldType fieldType) {
                // Uses the locale that Spring's LocaleContextHolder holds for the current thread.
                return getUserDashboardTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
        }

        @Override
        public String getUserDashboardTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
                // The DAO query is handed to the cache as a lambda rather than run eagerly, so the
                // cache decides when to load the value for this locale, element type, id and
                // field.
                return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.USER_DASHBOARD, entityId, fieldType, () ->
                        translationDao.getUserDashboardTranslation(entityId, fieldType, locale));
        }

        /**
         * Process dashboards are decided by the static Authorization check on the user name and
         * process definition id, and system dashboards are always accessible. Anything else is
         * cast to UserDashboard and checked by the DAO. Process dashboards are tested first, so
         * their rule applies before the system-dashboard one.
         */
        @Override
        public boolean hasUserAccessToDashboard(User user, Dashboard dashboard) {
                Assert.notNull(user, "User must not be null");
                Assert.notNull(dashboard, "Dashboard must not be null");

                if (dashboard instanceof ProcessDashboard) {
                        ProcessDashboard processDashboard = (ProcessDashboard) dashboard;
                        return Authorization.hasProcessDashboardAccessRight(user.getUserName(), processDashboard.getProcessDefId());
                }

                if (dashboard instanceof SystemDashboard) {
                        return true;
                }

                return dashboardDao.isDashboardAccessibleForUser((UserDashboard) dashboard, user);
        }

        private final Logger logger = LoggerFactory.getLogger(getClass());

        // Gadgets

        @Autowired
        private GadgetDao gadgetDao;
        @Autowired
        private GadgetDefinitionRegistry gadgetDefinitionRegistry;

        @Autowired
        private DashboardService self;

        @Autowired
        private GadgetPropertyDao gadgetPropertyDao;
        /**
         * Adds a gadget and configures it in one go: load the dashboard, check write permission,
         * add the gadget, apply and validate the submitted property values, persist them, then
         * place the gadget. Property or validation errors end the method early. The result always
         * carries the new gadget's id plus the mapped errors, which are empty on success.
         */
        @Override
        public AddGadgetResult appendGadgetToDashboard(Long dashboardId, String gadgetKey, Map<String, String> gadgetProperties, GadgetAppendLayout layout) {
                // getDashboard returns null for both a missing dashboard and an unreadable one, so
                // either case surfaces here as DashboardNotFoundException.
                UserDashboard dashboard = (UserDashboard) self.getDashboard(dashboardId);
                if (dashboard == null) {
                        throw new DashboardNotFoundException(dashboardId);
                }

                authorizationHelper.requireWritePermission(dashboard);

                DashboardGadget gadget = (DashboardGadget) self.addGadget(dashboard, gadgetKey);

                Long gadgetId = gadget.getId();
                Plugin plugin = gadget.getPlugin();
                // One Errors instance collects problems from both passes below, so the second pass
                // runs only when the first left it successful.
                Errors errors = new Errors(plugin);

                // First pass: the raw string values are applied to the gadget's properties, and
                // conversion or format problems are recorded in errors.
                gadgetPropertiesHelper.updateGadgetProperties(gadget, gadgetProperties, errors);

                if (!errors.isSuccess()) {
                        return new AddGadgetResult(gadgetId, dashboardMapper.toGadgetPropertyErrors(errors.getErrors()));
                }

                // Second pass: the plugin's own validator checks the now-populated properties.
                gadgetPropertiesHelper.validatePropertiesUsingCustomValidator(plugin, gadget, errors);

                if (!errors.isSuccess()) {
                        return new AddGadgetResult(gadgetId, dashboardMapper.toGadgetPropertyErrors(errors.getErrors()));
                }

                // Only after both passes succeed are the values written to the database.
                self.updateGadgetProperties(gadget, gadget.getProperties());

                updateAppendedGadgetLayout(gadget, layout, dashboard);

                return new AddGadgetResult(gadgetId, dashboardMapper.toGadgetPropertyErrors(errors.getErrors()));
        }

        /**
         * Places the gadget on a grid 24 columns wide. A null width or height counts as 0 only for
         * the negativity check; the layout stores the requested values, nulls included. END starts
         * a new row below all gadgets, while APPEND_TO_GADGET puts the gadget beside the target on
         * the target's row.
         */
        private void updateAppendedGadgetLayout(DashboardGadget appendedGadget, GadgetAppendLayout layout, UserDashboard dashboard) {
                int width = Optional.ofNullable(layout.width()).orElse(0);
                int height = Optional.ofNullable(layout.height()).orElse(0);

                if (width < 0 || height < 0) {
                        throw new ServiceException("Gadget width and height cannot be negative");
                }

                Layout gadgetLayout = new Layout();

                switch (layout.appendType()) {
                        case END -> {
                                // The new row is one below the highest positionY on the dashboard.
                                // For example, with gadgets at y 0, 3 and 5 the new gadget goes to
                                // y 6 and x 0; an empty dashboard gives 0 + 1 = 1.
                                int maxPositionY = dashboard.getDashboardGadgets().stream()
                                        .mapToInt(dashboardGadget -> dashboardGadget.getLayout().getPositionY())
                                        .max()
                                        .orElse(0);
                                gadgetLayout.setPositionY(maxPositionY + 1);
                                gadgetLayout.setPositionX(0);
                                // The width is capped at the grid width, so a requested 30 is
                                // stored as 24.
                                gadgetLayout
                                        .setWidth(layout.width() != null ? Math.min(layout.width(), 24) : null);
                                gadgetLayout.setHeight(layout.height());
                        }
                        case APPEND_TO_GADGET -> {
                                // This mode needs a target gadget id, and the target must be one
                                // of this dashboard's gadgets, otherwise GadgetNotFoundException
                                // is raised.
                                if (layout.targetGadgetId() == null) {
                                        throw new ServiceException(
                                                String.format("Target gadget id cannot be null when append type is set to %s",
                                                        layout.appendType().name()));
                                }
                                DashboardGadget targetGadget = dashboard.getDashboardGadgets().stream()
                                        .filter(dashboardGadget -> dashboardGadget.getId().equals(layout.targetGadgetId()))
                                        .findFirst()
                                        .orElseThrow(() -> new GadgetNotFoundException(layout.targetGadgetId()));

                                gadgetLayout.setPositionY(targetGadget.getLayout().getPositionY());

                                // The new gadget starts just right of the target. For example, a
                                // target at x 12 with width 8 gives x 20.
                                int newPositionX = targetGadget.getLayout().getPositionX() + targetGadget.getLayout().getWidth();
                                Integer newWidth =
                                        layout.width() != null ? Math.min(layout.width(), 24) : null;

                                // If the gadget would overflow column 24 it wraps to x 0 on the
                                // same row: width 6 at x 20 gives 26 and wraps, while width 4
                                // gives exactly 24 and stays at x 20. A null width counts as 0
                                // here.
                                if (Optional.ofNullable(newPositionX).orElse(0) + Optional.ofNullable(newWidth).orElse(0) > 24) {
                                        newPositionX = 0;
                                }
                                gadgetLayout.setPositionX(newPositionX);
                                gadgetLayout.setWidth(newWidth);
                                gadgetLayout.setHeight(layout.height());

                                // The dashboard is updated through self before the new layout is
                                // written below.
                                self.updateDashboard(dashboard);
                        }
                }

                self.updateGadgetLayout(appendedGadget.getId(), gadgetLayout);
        }

        /**
         * The gadget must have a definition, otherwise ServiceException. Each given property is
         * saved as a new persisted row when the gadget has none under that name, or else updated
         * in place, both directly through the property DAO.
         */
        @Override
        public void updateGadgetProperties(DashboardGadget gadgetToUpdate, Map<String, Property<?>> propertiesToUpdate) {
                if (!gadgetToUpdate.isAvailable()) {
                        throw new ServiceException(String.format("Gadget with id %d has no definition", gadgetToUpdate.getId()));
                }

                Map<String, DashboardGadgetProperty> persistedProperties = gadgetToUpdate.getPersistedProperties();
                for (Property<?> property : propertiesToUpdate.values()) {
                        DashboardGadgetProperty persistedProperty = persistedProperties.get(property.getName());

                        if (persistedProperty == null) {
                                DashboardGadgetProperty propertyToAdd = new DashboardGadgetProperty(property.getName(),
                                        property.getRawValue(), gadgetToUpdate);
                                gadgetPropertyDao.save(propertyToAdd);
                        } else {
                                persistedProperty.setValue(property.getRawValue());
                                gadgetPropertyDao.update(persistedProperty);
                        }

                }
        }

        /**
         * Replaces the gadget's whole layout with the given object; an unknown id raises
         * GadgetNotFoundException.
         */
        @Override
        public void updateGadgetLayout(Long gadgetId, Layout layout) {
                Assert.notNull(gadgetId, "Gadget id must not be null");

                DashboardGadget gadget = gadgetDao.get(gadgetId);
                if (gadget == null) {
                        throw new GadgetNotFoundException(gadgetId);
                }

                gadget.setLayout(layout);
                gadgetDao.update(gadget);
        }

        /**
         * Edits name, description, abbreviation, colour and the copy-button flag of a user
         * dashboard. It needs read permission, through getDashboard, and write permission.
         * Afterwards it drops the dashboard's cached translations.
         */
        @Override
        public void updateDashboardMetadata(long id, UpdateForm updateForm) {
                Dashboard dashboard = getDashboard(id);

                if (dashboard == null) {
                        throw new DashboardNotFoundException(id);
                }

                if (dashboard instanceof SystemDashboard) {
                        throw new IllegalArgumentException(messageHelper.getMessage("System_dashboard_update_error"));
                }

                UserDashboard userDashboard = (UserDashboard) dashboard;

                authorizationHelper.requireWritePermission(userDashboard);

                // Spring's Assert throws IllegalArgumentException with a localized message naming
                // the "name" field when the name is blank.
                Assert.hasText(updateForm.getName(), messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", "name"));

                userDashboard.setName(updateForm.getName());
                userDashboard.setDescription(updateForm.getDescription());
                // Unlike creation, a blank but non-null abbreviation is kept here, upper-cased,
                // rather than turned into null.
                userDashboard.setAbbreviation(updateForm.getAbbreviation() != null ? updateForm.getAbbreviation().toUpperCase() : null);
                // The colour is stored as the constant's name() taken from the form.
                userDashboard.setColor(updateForm.getColor().name());
                userDashboard.setHideCopyButton(updateForm.isHideCopyButton());

                dashboardDao.update(userDashboard);

                configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.USER_DASHBOARD, userDashboard.getId());
        }

        /**
         * Requires the same existence, type and write-permission checks as
         * updateDashboardMetadata.
         */
        @Override
        public void removeAllGadgets(long dashboardId) {
                Dashboard dashboard = getDashboard(dashboardId);

                if (dashboard == null) {
                        throw new DashboardNotFoundException(dashboardId);
                }

                if (dashboard instanceof SystemDashboard) {
                        throw new IllegalArgumentException(messageHelper.getMessage("System_dashboard_update_error"));
                }

                UserDashboard userDashboard = (UserDashboard) dashboard;

                authorizationHelper.requireWritePermission(userDashboard);

                // Empties the loaded dashboard's gadget collection in place; no DAO call follows
                // in this method.
                userDashboard.getDashboardGadgets().clear();
        }

        /**
         * Holds cached translations of config elements; entries for a user dashboard are dropped
         * after deletion, update and metadata edits.
         */
        @Autowired
        private ConfigElementTranslationsCache configElementTranslationsCache;

        @Autowired
        private DashboardTranslationDao translationDao;

        /**
         * Applies raw property values to a gadget and runs the plugin's custom validator,
         * recording problems in an Errors instance.
         */
        @Autowired
        private GadgetPropertiesHelper gadgetPropertiesHelper;

        /**
         * Converts collected Errors into the gadget-property error form returned in
         * AddGadgetResult.
         */
        @Autowired
        private DashboardMapper dashboardMapper;

}
