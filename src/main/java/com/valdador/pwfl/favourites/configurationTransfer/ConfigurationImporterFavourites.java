/*
 * Imports favourite sets from a transfer container into the database. It only imports sets whose
 * metadata is marked selected, and only their selected elements. Each set is tied to its named
 * user; when that user is missing or the name is blank, it falls back to "admin". A set that is
 * new is created. A set that already exists is either rebuilt (in override mode) or skipped with a
 * warning. Each imported set name is added to the audit under "SETS".
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoElement;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSetsContainer;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ConfigurationImporterFavourites {

    @Autowired
    private FavouritesService favouritesService;
    @Autowired
    private ConfigurationDtoElementConverter configurationDtoElementConverter;
    @Autowired
    private FavouritesElementsProvider favouritesElementsProvider;

    /**
     * Runs the whole import in one Spring transaction, so a failure partway, such as a missing
     * admin user, rolls back the sets saved so far. A null or empty list of selected elements does
     * nothing.
     */
    @Transactional
    public void importConfig(ConfigurationDtoSetsContainer config, ConfigurationTransferAudit importAudit,
        boolean isOverrideMode) {
        if (CollectionUtils.isNotEmpty(config.getOnlySelectedElements())) {
            importSets(config.getOnlySelectedElements(), importAudit, isOverrideMode);
        }
    }

    private void importSets(List<ConfigurationDtoSet> sets, ConfigurationTransferAudit importAudit,
        boolean isOverrideMode) {
        // Both lists are read once before the loop, so sets created later in this loop are not in
        // setsInBase.
        List<FavouritesSet> setsInBase = favouritesService.getAll();
        FavouritesElementsContainer elementsContainer = favouritesElementsProvider.fetchElements();

        List<ConfigurationDtoSet> selectedSets = sets.stream()
            .filter(set -> set.getMetadata().isSelected())
            .toList();

        for (ConfigurationDtoSet set : selectedSets) {
            User user = getUser(elementsContainer.users(), set.getUserName());
            // For example, if set "Reports" belongs to "jdoe" and that user is not in the base,
            // the owner falls back to admin and the set becomes "Reports-jdoe". That way it does
            // not clash with admin's own "Reports".
            boolean hasUserChanged = user.getUserName().equals("admin") && !set.getUserName().equals("admin");
            String setName = hasUserChanged ? set.getName() + "-" + set.getUserName() : set.getName();
            // This changes the name on the DTO itself, so the lookup, creation, log and audit
            // below all use the suffixed name.
            set.setName(setName);
            Optional<FavouritesSet> existingSet = findSetInBase(set.getName(), user.getUserName(), setsInBase);
            if (!existingSet.isPresent()) {
                FavouritesSet newSet = favouritesService.createFavouritesSet(user.getUserName(), set.getName(), set.getDescription());
                updateSetElements(newSet, set.getElements().getOnlySelectedElements(), elementsContainer);
                log.trace("[CONFIG TRANSFER] Favourites set {} added", newSet.getName());
                importAudit.addElement("SETS", newSet.getName());
            } else if (isOverrideMode) {
                updateSet(existingSet.get(), set);
                // The old elements are cleared and saved before the imported ones are added. This
                // makes override a full replacement rather than a merge.
                removeSetElements(existingSet.get());
                updateSetElements(existingSet.get(), set.getElements().getOnlySelectedElements(), elementsContainer);
                log.trace("[CONFIG TRANSFER] Favourites set {} updated", set.getName());
                importAudit.addElement("SETS", set.getName());
            } else {
                log.warn("Favourites set + " + set.getName() + " assigned to user " + set.getUserName() + " exist in base. Set skipped");
            }
        }
    }

    private void removeSetElements(FavouritesSet set) {
        set.getElements().clear();
        favouritesService.updateFavourites(set);
    }

    private void updateSet(FavouritesSet existingSet, ConfigurationDtoSet updatedSet) {
        existingSet.setDescription(updatedSet.getDescription());
        favouritesService.updateFavourites(existingSet);
    }

    /**
     * Each DTO element is converted against the pre-fetched container and linked back to the set,
     * and the set is saved once. With no elements there is no save, so a newly created set stays
     * empty.
     */
    private void updateSetElements(FavouritesSet setToUpdate, List<ConfigurationDtoElement> elements,
        FavouritesElementsContainer favouritesElementsContainer) {
        if (CollectionUtils.isEmpty(elements)) {
            return;
        }

        for (ConfigurationDtoElement element : elements) {
            FavouriteElement newElement = configurationDtoElementConverter.convertToEntity(element, favouritesElementsContainer);
            newElement.setSet(setToUpdate);
            setToUpdate.getElements().add(newElement);
        }

        favouritesService.updateFavourites(setToUpdate);
    }

    private Optional<FavouritesSet> findSetInBase(String setName, String userName, List<FavouritesSet> setsInBase) {
        return setsInBase.stream()
            .filter(set -> set.getName().equals(setName) && set.getUser().getUserName().equals(userName))
            .findFirst();
    }

    /**
     * Throws PluginsException when neither the named user nor "admin" exists.
     */
    private User getUser(List<User> allUsers, String userName) {
        return findUser(allUsers, userName)
            .orElseGet(() -> findUser(allUsers, "admin").orElseThrow(() -> new PluginsException("User admin not exist")));
    }

    /**
     * A blank name counts as not found, which makes getUser fall back to admin.
     */
    private Optional<User> findUser(List<User> allUsers, String userName) {
        if (StringUtils.isBlank(userName)) {
            return Optional.empty();
        }
        return allUsers.stream().filter(u -> u.getUserName().equals(userName)).findFirst();
    }
}
