/*
 * Builds the export form of saved search views, skipping any view whose name contains "_aux_". It
 * loads all variables, protections and distinctions once, then, for each remaining view, filters
 * those lists in memory by the view's id and converts the matches into DTOs attached to the view
 * DTO. A distinction whose variable lookup fails with a ServiceException is logged and left out,
 * so one bad distinction does not stop the export. The result is sorted by display value, ignoring
 * case, and `getAllViews` supplies the raw view rows from a Hibernate query.
 */
package com.valdador.pwfl.configuration.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtection;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariable;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewVariableDistinguish;
import com.valdador.pwfl.distinction.VariableDistinguishService;
import com.valdador.pwfl.distinction.VariableDistinguishTable;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableQueryService;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.view.service.viewProtection.ViewProtectionService;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@AllArgsConstructor
public class ConfigurationExportViews {

    private final AdvanceSearchVariableService advanceSearchVariableService;
    private final VariableDistinguishService variableDistinguishService;
    private final ViewProtectionService viewProtectionService;
    private final AdvanceSearchVariableQueryService advanceSearchVariableQueryService;
    private final MessageHelperBean messageHelper;
    /**
     * Views whose name contains "_aux_" match and are left out of the export; a view with a null
     * name would throw here.
     */
    private final Predicate<UserSearchViewTable> isViewBasedOnRaport = view -> view.getViewName().contains("_aux_");

    public List<ConfigurationDtoView> exportConfiguration(final List<UserSearchViewTable> allViewsInBase) {
        final List<ConfigurationDtoView> viewsToExport = new LinkedList<>();
        // Each of the three tables is read once before the loop rather than once per view, and the
        // loop only filters these lists.
        final List<AdvanceSearchVariableTable> allViewsVariablesInBase = advanceSearchVariableService.getAll();
        final List<UserSearchViewProtectionTable> allViewsProtectionsInBase = viewProtectionService.getAll();
        final List<VariableDistinguishTable> allViewsVariablesDistinguishInBase = variableDistinguishService.getDistinctions();

        for (final UserSearchViewTable viewInBase : allViewsInBase) {
            if (isViewBasedOnRaport.test(viewInBase)) continue;

            final ConfigurationDtoView view = ConfigurationDtoViewConverter.convertToDto(viewInBase);

            final List<ConfigurationDtoViewVariable> viewVariablesToExport = allViewsVariablesInBase.stream()
                    .filter(v -> v.getViewid().equals(viewInBase.getId().toString()))
                    .map(ConfigurationDtoViewVariableConverter::convertToDto)
                    .collect(Collectors.toList());
            view.getVariables().setList(viewVariablesToExport);

            final List<ConfigurationDtoViewProtection> viewProtectionsToExport = allViewsProtectionsInBase.stream()
                    .filter(v -> v.getViewId().equals(viewInBase.getId()))
                    .map(ConfigurationDtoViewProtectionConverter::convertToDto)
                    .collect(Collectors.toList());
            view.getProtections().setList(viewProtectionsToExport);

            final List<ConfigurationDtoViewVariableDistinguish> viewVariablesDistinguishToExport = new LinkedList<>();
            for (final VariableDistinguishTable variableDistinguishTable : allViewsVariablesDistinguishInBase) {
                // Distinctions also hold the view id as a string, so the same text comparison
                // selects them.
                if (variableDistinguishTable.getViewId().equals(viewInBase.getId().toString())) {
                    try {
                        // The string view id is parsed back to a long for the lookup, and the
                        // variable's translated name is copied into the DTO.
                        final String translatedName = advanceSearchVariableQueryService.findAdvanceSearchVariableForView(Long.parseLong(variableDistinguishTable.getViewId()), variableDistinguishTable.getVariableId()).getTranslatedName();
                        final ConfigurationDtoViewVariableDistinguish distinguishDto = ConfigurationDtoViewVariableDistinguishConverter.convertToDto(variableDistinguishTable, translatedName);
                        viewVariablesDistinguishToExport.add(distinguishDto);
                    } catch (ServiceException e) {
                        // The warning names the view, the distinction id and its variable id, and
                        // the loop goes on with the next distinction.
                        log.warn("{} {}: {} - {}", messageHelper.getMessage("Widok"), viewInBase.getViewName(), messageHelper.getMessage("CONFIG_TRANSFER_BLAD_PRZENOSZENIA_WYROZNIENIA",
                                variableDistinguishTable.getId(), variableDistinguishTable.getVariableId()), e.getMessage());
                    }
                }
            }
            view.getVariableDistinguish().setList(viewVariablesDistinguishToExport);

            // If at least one exported distinction is not hidden, the view is flagged to show its
            // properties and the distinction section is unhidden; with no distinctions, or only
            // hidden ones, both flags stay as the converter set them.
            if (view.getVariableDistinguish().getList().stream().anyMatch(vd -> !vd.getMetadata().isHidden())) {
                view.getMetadata().setDisplayProperties(true);
                view.getVariableDistinguish().getMetadata().setHidden(false);
            }

            viewsToExport.add(view);
            logExportedViews(view);
        }
        // Sorting ignores case, so display values "beta", "Alpha" and "Gamma" come out as "Alpha",
        // "beta", "Gamma".
        return viewsToExport.stream().sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue(), String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());
    }

    /**
     * Only writes at trace level: first the view, then its variable names joined by commas, then
     * its protections.
     */
    private static void logExportedViews(final ConfigurationDtoView view) {
        log.trace("[CONFIG TRANSFER] View {} loaded", view.getViewName());
        final String variablesExported = view.getVariables().getList().stream()
                .map(ConfigurationDtoViewVariable::getName)
                .collect(Collectors.joining(", "));
        log.trace("[CONFIG TRANSFER] View {} variables {} loaded", view.getViewName(), variablesExported);
        final String protectionsExported = view.getProtections().getList().stream()
                .map(prot -> String.format("%s - %s (%s)", prot.getPermissionLevel(), prot.getShareUserId(), "true".equals(prot.getIsGroup()) ? "group" : "user"))
                .collect(Collectors.joining(", "));

        log.trace("[CONFIG TRANSFER] View {} protections {} loaded", view.getViewName(), protectionsExported);
    }

    public List<UserSearchViewTable> getAllViews() {
        // Runs a criteria query with no restrictions inside a Hibernate transaction, so every row
        // of the view table is returned, "_aux_" views included; `exportConfiguration` filters
        // those out later.
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewTable.class);
            return dc.getExecutableCriteria(session).list();
        });
    }


}
