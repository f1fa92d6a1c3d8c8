/*
 * Resolves the user, user group, resource and resource group named in an incoming share, builds an
 * entity through the mapper, validates it and stores it. Every read maps stored entities back to
 * CalendarResourceShare objects. Access checks start from a share on the resource itself and then
 * climb the resource's group chain through parent groups. Each lookup by id, login or group name
 * turns a null from its DAO or finder into a typed not-found exception, so callers never get nulls
 * from these lookups.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntityDao;
import com.valdador.pwfl.calendar.resource.CalendarResourceMapper;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceShareAlreadyExistsException;
import com.valdador.pwfl.calendar.resource.exception.CalendarResourceShareNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntityDao;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor_ = @Autowired)
@Transactional
class CalendarResourceShareServiceImpl extends EditableServiceImpl<CalendarResourceShareEntity, Long, CalendarResourceShareEntityDao> implements CalendarResourceShareService {

    private final CalendarResourceMapper calendarResourceMapper;

    private final MessageHelperBean messageHelper;

    private final CalendarResourceEntityDao calendarResourceEntityDao;

    private final CalendarResourceGroupEntityDao calendarResourceGroupEntityDao;

    private final UserFinder userFinder;

    private final UserGroupFinder userGroupFinder;

    @Autowired
    public void setDao(CalendarResourceShareEntityDao dao) {
        this.dao = dao;
    }

    /**
     * Maps every stored share, with no filtering by user.
     */
    @Override
    public List<CalendarResourceShare> getCalendarResourceShares() {
        return dao.getAll().stream()
                .map(calendarResourceMapper::toCalendarResourceShare)
                .toList();
    }

    @Override
    public CalendarResourceShare getCalendarResourceShare(final Long id) {
        final CalendarResourceShareEntity calendarResourceShareEntity = getCalendarResourceShareEntity(id);
        return calendarResourceMapper.toCalendarResourceShare(calendarResourceShareEntity);
    }

    /**
     * Each of the four inputs is looked up only when present. An absent one stays null, and a
     * present but unknown one throws its not-found exception before validation runs. For example,
     * a share with username and resourceId set and group and resourceGroupId null resolves a user
     * and a resource and leaves the other two null.
     */
    @Override
    public CalendarResourceShare createCalendarResourceShare(final CalendarResourceShare calendarResourceShare) {
        final User user = Optional.ofNullable(calendarResourceShare.getUsername())
                .map(this::getUser).orElse(null);
        final UserGroup userGroup = Optional.ofNullable(calendarResourceShare.getGroup())
                .map(this::getUserGroup).orElse(null);
        final CalendarResourceEntity calendarResourceEntity = Optional.ofNullable(calendarResourceShare.getResourceId())
                .map(this::getCalendarResourceEntity).orElse(null);
        final CalendarResourceGroupEntity calendarResourceGroupEntity = Optional.ofNullable(calendarResourceShare.getResourceGroupId())
                .map(this::getCalendarResourceGroupEntity).orElse(null);
        final CalendarResourceShareEntity calendarResourceShareEntity = calendarResourceMapper.toCalendarResourceShareEntity(
                user, userGroup, calendarResourceEntity, calendarResourceGroupEntity);

        // Validation must run on the built entity after the lookups, because it checks the
        // resolved objects and asks the DAO about duplicates. Nothing is saved if it throws.
        validate(calendarResourceShareEntity);

        dao.save(calendarResourceShareEntity);
        // The response is mapped from the same entity instance that was passed to save.
        return calendarResourceMapper.toCalendarResourceShare(calendarResourceShareEntity);
    }

    @Override
    public void deleteCalendarResourceShare(final Long id) {
        final CalendarResourceShareEntity calendarResourceShareEntity = getCalendarResourceShareEntity(id);
        dao.delete(calendarResourceShareEntity);
    }

    /**
     * Returns true on the first share found, with one existence check per level: the resource
     * itself, then its group, then each parent group upward until a group has no parent. Example:
     * a resource in group G1, whose parent G2 has no parent, gets up to three checks (resource,
     * G1, G2) and returns false when none match. An unknown username or resource id throws instead
     * of returning false.
     */
    @Override
    public boolean hasAccessToResource(final String username, final Long resourceId) throws UserNotFoundException, CalendarResourceNotFoundException {
        final User user = getUser(username);
        final CalendarResourceEntity resource = getCalendarResourceEntity(resourceId);
        if (dao.doesShareExist(user, resource)) {
            return true;
        }
        CalendarResourceGroupEntity resourceGroup = resource.getResourceGroup();
        while (resourceGroup != null) {
            if (dao.doesShareExist(user, resourceGroup)) {
                return true;
            }
            resourceGroup = resourceGroup.getParentResourceGroup();
        }
        return false;
    }

    @Override
    public List<CalendarResourceShare> getSharesForResource(final Long resourceId) throws CalendarResourceNotFoundException {
        CalendarResourceEntity resource = getCalendarResourceEntity(resourceId);
        List<CalendarResourceShareEntity> shares = dao.getCalendarResourceSharesForResource(resource);
        return shares.stream().map(calendarResourceMapper::toCalendarResourceShare).toList();
    }

    @Override
    public List<CalendarResourceShare> getSharesForResourceGroup(final Long resourceGroupId) throws CalendarResourceGroupNotFoundException {
        CalendarResourceGroupEntity resourceGroup = getCalendarResourceGroupEntity(resourceGroupId);
        List<CalendarResourceShareEntity> shares = dao.getCalendarResourceSharesForResourceGroup(resourceGroup);
        return shares.stream().map(calendarResourceMapper::toCalendarResourceShare).toList();
    }

    /**
     * Enforces exactly one of user or group, then exactly one of resource or resource group. Both
     * set raises IllegalArgumentException; neither set raises EmptyPropertyException naming the
     * missing pair.
     */
    private void validate(final CalendarResourceShareEntity calendarResourceShare) {
        if (calendarResourceShare.getUser() != null && calendarResourceShare.getGroup() != null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"));
        }
        if (calendarResourceShare.getUser() == null && calendarResourceShare.getGroup() == null) {
            throw new EmptyPropertyException("userOrGroup", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                    messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")));
        }
        if (calendarResourceShare.getResource() != null && calendarResourceShare.getResourceGroup() != null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_mozna_podac_zasobu_i_grupe_zasobow_jednoczesnie"));
        }
        if (calendarResourceShare.getResource() == null && calendarResourceShare.getResourceGroup() == null) {
            throw new EmptyPropertyException("resourceOrResourceGroup", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                    messageHelper.getMessage("Zasob_lub_grupa_zasobow")));
        }
        // After the checks above, exactly two of the four arguments are non-null, and the DAO
        // filters only on non-null ones. So this asks whether the same grantee already has a share
        // on the same target. The name choices below rely on the same guarantee that one side of
        // each pair is set.
        if (dao.existsByResourceUserAndGroup(calendarResourceShare.getResource(), calendarResourceShare.getResourceGroup(),
                calendarResourceShare.getUser(), calendarResourceShare.getGroup())) {
            String resourceName = (calendarResourceShare.getResource() != null) ?
                    calendarResourceShare.getResource().getName() : calendarResourceShare.getResourceGroup().getName();
            String userOrGroupName = (calendarResourceShare.getUser() != null) ?
                    calendarResourceShare.getUser().getUserName() : calendarResourceShare.getGroup().getName();
            throw new CalendarResourceShareAlreadyExistsException(messageHelper.getMessage(
                    "Udostepnienie_zasobu_juz_istnieje_dla_uzytkownika_grupy", resourceName, userOrGroupName
            ));
        }
    }

    private CalendarResourceShareEntity getCalendarResourceShareEntity(final Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new CalendarResourceShareNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_udostepnienia_zasobu_o_podanym_id", id))
                );
    }

    /**
     * Unlike the other lookups, this not-found exception is built from the id alone, with no
     * message from the message helper.
     */
    private CalendarResourceEntity getCalendarResourceEntity(final Long id) {
        return Optional.ofNullable(calendarResourceEntityDao.get(id))
                .orElseThrow(() -> new CalendarResourceNotFoundException(id));
    }

    private CalendarResourceGroupEntity getCalendarResourceGroupEntity(final Long id) {
        return Optional.ofNullable(calendarResourceGroupEntityDao.get(id))
                .orElseThrow(() -> new CalendarResourceGroupNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", id))
                );
    }

    /**
     * Users are found by login name and groups below by group name, each failing with its own
     * not-found exception type that carries the name.
     */
    private User getUser(final String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username))
                );
    }

    private UserGroup getUserGroup(final String name) {
        return Optional.ofNullable(userGroupFinder.findByName(name))
                .orElseThrow(() -> new UserGroupNotFoundException(messageHelper.getMessage(
                        "Grupa_o_podanej_nazwie_nie_istnieje", name
                )));
    }

}
