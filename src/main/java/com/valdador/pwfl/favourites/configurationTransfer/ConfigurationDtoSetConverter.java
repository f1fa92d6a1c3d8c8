/*
 * Builds the transfer DTO for one favourites set. Its elements are converted through
 * ConfigurationDtoElementConverter against the lists passed in, and the set is labelled with its
 * name and its owner's user name.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoElement;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.report.ReportsTableWrapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationDtoSetConverter {

    @Autowired
    private ConfigurationDtoElementConverter configurationDtoElementConverter;

    public ConfigurationDtoSet convertToDto(FavouritesSet set, List<UserSearchViewTable> viewsInBase, List<UserDashboard> dashboardsInBase, List<ReportsTableWrapper> reportsInBase, List<DocumentClass> documentClassesInBase, List<Link> linksInBase) {
        List<ConfigurationDtoElement> elements = configurationDtoElementConverter.convertToDto(set.getElements(), viewsInBase, dashboardsInBase, reportsInBase, documentClassesInBase, linksInBase);
        // For set "Daily" of "jdoe" this gives "Daily ( jdoe ) ", trailing space included, and the
        // exporter sorts sets by this value. set.getUser() must be non-null.
        String displayValue = set.getName() + " ( " + set.getUser().getUserName() + " ) ";
        ConfigurationDtoSet dto = new ConfigurationDtoSet(
                displayValue,
                set.getName(),
                set.getUser().getUserName(),
                set.getDescription(),
                elements
        );

        // When the set has no elements, or all of them were dropped for missing targets, display
        // properties are turned off in the DTO's metadata.
        if (dto.getElements().getList().size() == 0) {
            dto.getMetadata().setDisplayProperties(false);
        }
        return dto;
    }

}
