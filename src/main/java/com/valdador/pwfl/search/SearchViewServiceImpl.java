/*
 * Creates and updates advanced-search views and keeps their per-variable rows in step with the
 * submitted search form model. Both paths first sanitize the name and description and check that
 * the name is non-blank and not already taken. They then write the view header with the form model
 * serialized as JSON. Finally they derive variable forms from the model and insert or update one
 * row per named variable; extras are stored under an "extra-" name prefix. Updates also check edit
 * rights, delete rows whose variable was not submitted, drop cached view translations and clear
 * the dashboard cache.
 */
package com.valdador.pwfl.search;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dao.userSearchViewTable.UserSearchViewTableDao;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.web.search.model.SaveViewDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
@Slf4j
public class SearchViewServiceImpl extends EditableServiceImpl<UserSearchViewTable, Long, UserSearchViewTableDao>
        implements SearchViewService {

    /**
     * Source tag written into every view created by this service.
     */
    private static final String ADVANCE_SEARCH_SOURCE = "advanceSearch";

    @Autowired
    private ViewService viewService;

    @Autowired
    private AdvanceVariableFormBuilder advanceVariableFormBuilder;

    @Autowired
    private AdvanceSearchVariableService advanceSearchVariableService;

    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;

    @Autowired
    private UserSystemDashboardCache userSystemDashboardCache;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private Experimental experimental;

    /**
     * Setter injection fills the DAO field declared in the generic editable base service;
     * dao.save, dao.get and the duplicate-name check in this class all go through it.
     */
    @Autowired
    public void setDao(UserSearchViewTableDao dao) {
        this.dao = dao;
    }

    @Override
    public Long addSearchView(SaveViewDto saveViewDto, ViewAccessLevel accessLevel, User searchViewOwner) {
        // Sanitizing runs before validation, so the blank and duplicate checks see the value that
        // will be stored. A name whose whole text is removed by cleaning therefore fails the blank
        // check.
        saveViewDto.setName(escape(saveViewDto.getName()));
        saveViewDto.setDescription(escape(saveViewDto.getDescription()));

        // A null id is passed because no view exists yet; updates pass the existing view's id
        // instead.
        validateView(saveViewDto, null);

        // Four flags are stored as their string form ("true" or "false"), while the last two flags
        // are passed as booleans. The values column starts as an empty string; filter values are
        // written below as separate variable rows.
        UserSearchViewTable.UserSearchViewTableBuilder userSearchViewTableBuilder = UserSearchViewTable
            .builder()
            .viewName(saveViewDto.getName().trim())
            .viewDescr(saveViewDto.getDescription() != null ? saveViewDto.getDescription().trim() : null)
            .source(ADVANCE_SEARCH_SOURCE)
            .userName(searchViewOwner.getUserName())
            .accessLevel(accessLevel)
            .values("")
            .showFormOnResult(String.valueOf(saveViewDto.isShowFormOnResult()))
            .acceptManyTasks(String.valueOf(saveViewDto.isAcceptManyTasks()))
            .acceptFromAllPages(String.valueOf(saveViewDto.isAcceptFromAllPages()))
            .showSearchResultOnResult(String.valueOf(saveViewDto.isShowSearchResultOnResult()))
            .iconName(DivanteIcon.fromCode(saveViewDto.getDivanteIcon()))
            .iconColor(DivanteColor.fromCode(saveViewDto.getDivanteIconColor()))
            .showOnlyLatestActivityDetails(saveViewDto.isShowOnlyLatestActivityDetails())
            .enableDocumentZipExport(saveViewDto.isEnableDocumentZipExport());

        // A model that fails to serialize is logged and stored as null instead of aborting the
        // save. The variable rows below are still built from the in-memory model.
        try {
            userSearchViewTableBuilder.searchFormModel(new ObjectMapper().writer().writeValueAsString(saveViewDto.getSearchFormModel()));
        } catch (Exception e) {
            log.error("An error occurred while processing search form model", e);
            userSearchViewTableBuilder.searchFormModel(null);
        }

        UserSearchViewTable searchView = userSearchViewTableBuilder.build();

        // create view
        Long viewId = dao.save(searchView);
        // Without a form model the view is saved with no variable rows, and the new id is returned
        // at once.
        if (saveViewDto.getSearchFormModel() == null) {
            return viewId;
        }

        // Each entry describes one form field of the submitted model; null entries may occur and
        // are filtered out next.
        AdvanceVariableForm[] searchVariables = advanceVariableFormBuilder.buildAdvanceFormVariables(saveViewDto.getSearchFormModel());

        // Null entries and entries with a blank name are skipped. Every other variable is inserted
        // as a new row, because a view saved a moment ago has no rows to update.
        Arrays.stream(searchVariables)
                .filter(Objects::nonNull)
                .filter(searchVariable -> StringUtils.isNotBlank(searchVariable.getName()))
                .forEach(searchVariable -> advanceSearchVariableService.addAdvanceSearchVariableForViewId(searchVariable, viewId));

        // Extras come from the model's extras section and are handled separately from ordinary
        // variables.
        AdvanceVariableForm[] extraSearchVariables = advanceVariableFormBuilder.buildAdvanceVariableFormExtras(saveViewDto.getSearchFormModel().getExtrasSearchModel());

        // Each extra is looked up under its prefixed name and then updated if that row exists or
        // inserted if not. For example, an extra named process-search-documents-preview is looked
        // up as extra-process-search-documents-preview.
        Arrays.stream(extraSearchVariables)
                .filter(extraSearchVariable -> StringUtils.isNotBlank(extraSearchVariable.getName()))
                .forEach(extraSearchVariable -> {
                    String extraSearchVariableName = "extra-" + extraSearchVariable.getName();
                    // The view id is passed to this lookup as a String.
                    AdvanceSearchVariableTable advanceSearchVariable = CoreTools.getAdvanceSearchVariableByNameAndViewId(extraSearchVariableName, String.valueOf(viewId));
                    if (advanceSearchVariable != null) {
                        advanceSearchVariableService.updateExtraSearchVariable(advanceSearchVariable.getId(), extraSearchVariable);
                    } else {
                        advanceSearchVariableService.addExtraSearchVariableForViewId(extraSearchVariable, viewId);
                    }
                });

        return viewId;
    }

    @Override
    public void updateSearchView(Long id, SaveViewDto saveViewDto) {
        // A missing id aborts with a localized ServiceException before the submitted form is
        // modified.
        UserSearchViewTable searchView = dao.get(id);
        if (searchView == null) {
            throw new ServiceException(messageHelper.getMessage("Widok_nie_istnieje", id));
        }

        saveViewDto.setName(escape(saveViewDto.getName()));
        saveViewDto.setDescription(escape(saveViewDto.getDescription()));

        // This view's own id goes to the duplicate-name check, where creation passes null.
        validateView(saveViewDto, searchView.getId());

        log.info(String.format("*** Nadpisywanie naglowka widoku o id: %d ***", searchView.getId()));

        // Edit rights come from the list of views the current user may edit. The view's owner may
        // also edit it even when the view is not in that list.
        String userName = UserContext.current().getUser().getUserName();
        boolean canEdit = viewService.getAllEditableViewsForUser(userName)
                .stream()
                .anyMatch(view -> view.getId().equals(searchView.getId()));

        // A user without rights changes nothing and gets no exception; the method logs and
        // returns, so the variable rows and the dashboard cache are left untouched.
        if (canEdit || searchView.getUserName().equals(userName)) {
            searchView.setViewName(saveViewDto.getName());
            searchView.setViewDescr(saveViewDto.getDescription() != null ? saveViewDto.getDescription().trim() : null);
            searchView.setShowFormOnResult(String.valueOf(saveViewDto.isShowFormOnResult()));
            searchView.setAcceptManyTasks(String.valueOf(saveViewDto.isAcceptManyTasks()));
            searchView.setAcceptFromAllPages(String.valueOf(saveViewDto.isAcceptFromAllPages()));
            searchView.setShowSearchResultOnResult(String.valueOf(saveViewDto.isShowSearchResultOnResult()));
            searchView.setIconName(DivanteIcon.fromCode(saveViewDto.getDivanteIcon()));
            searchView.setIconColor(DivanteColor.fromCode(saveViewDto.getDivanteIconColor()));
            searchView.setShowOnlyLatestActivityDetails(saveViewDto.isShowOnlyLatestActivityDetails());
            searchView.setEnableDocumentZipExport(saveViewDto.isEnableDocumentZipExport());

            // The JSON model is refreshed on the entity before update, so the header and its model
            // are written in the same update.
            udateSearchFormModel(searchView, saveViewDto.getSearchFormModel());

            // update view
            update(searchView);
            // Cached translations for this view are dropped after the header is written, because
            // its name or description may have changed.
            configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.VIEW, searchView.getId());
            log.info("*** Nadpisano naglowek widoku ***");
        } else {
            log.info("*** NIE nadpisano nagłówku widoku - widok należy do innego użytkownika ***");
            return;
        }
        // With no form model, the stored JSON has just been set to null, but the existing variable
        // rows stay as they are; only the dashboard cache is cleared.
        if (saveViewDto.getSearchFormModel() == null) {
            userSystemDashboardCache.invalidateAll();
            return;
        }

        AdvanceVariableForm[] searchVariables = advanceVariableFormBuilder.buildAdvanceFormVariables(saveViewDto.getSearchFormModel());

        // Each named variable is upserted by its plain name within this view: an existing row is
        // updated in place, otherwise a new row is inserted.
        Arrays.stream(searchVariables)
                .filter(Objects::nonNull)
                .filter(searchVariable -> StringUtils.isNotBlank(searchVariable.getName()))
                .forEach(searchVariable -> {
                    AdvanceSearchVariableTable advanceSearchVariable = CoreTools.getAdvanceSearchVariableByNameAndViewId(searchVariable.getName(), String.valueOf(searchView.getId()));
                    if (advanceSearchVariable != null) {
                        advanceSearchVariableService.updateAdvanceSearchVariable(advanceSearchVariable.getId(), searchVariable);
                    } else {
                        advanceSearchVariableService.addAdvanceSearchVariableForViewId(searchVariable, searchView.getId());
                    }
                });

        // Runs after the upserts and before the extras are written. It removes stored rows whose
        // name matches no submitted variable; for example, with rows a and b and only a submitted,
        // b is deleted.
        cleanupViewVariables(id, searchVariables);

        AdvanceVariableForm[] extraSearchVariables = advanceVariableFormBuilder.buildAdvanceVariableFormExtras(saveViewDto.getSearchFormModel().getExtrasSearchModel());
        // Extras use the same prefixed-name upsert as in creation, with this view's id.
        Arrays.stream(extraSearchVariables)
                .filter(extraSearchVariable -> StringUtils.isNotBlank(extraSearchVariable.getName()))
                .forEach(extraSearchVariable -> {
                    String extraSearchVariableName = "extra-" + extraSearchVariable.getName();
                    AdvanceSearchVariableTable advanceSearchVariable = CoreTools.getAdvanceSearchVariableByNameAndViewId(extraSearchVariableName, String.valueOf(searchView.getId()));
                    if (advanceSearchVariable != null) {
                        advanceSearchVariableService.updateExtraSearchVariable(advanceSearchVariable.getId(), extraSearchVariable);
                    } else {
                        advanceSearchVariableService.addExtraSearchVariableForViewId(extraSearchVariable, searchView.getId());
                    }
                });

        // Cleared once, after the header and all rows are written.
        userSystemDashboardCache.invalidateAll();
    }

    /**
     * Replaces the stored JSON model on the entity. A null model clears it, and a serialization
     * failure is logged and also leaves it null, so the header update still proceeds.
     */
    private void udateSearchFormModel(UserSearchViewTable view, SearchFormModelDto searchFormModel) {
        if (searchFormModel == null) {
            view.setSearchFormModel(null);
            return;
        }

        try {
            view.setSearchFormModel(new ObjectMapper().writer().writeValueAsString(searchFormModel));
        } catch (Exception e) {
            log.error("An error occurred while processing search form model", e);
            view.setSearchFormModel(null);
        }
    }

    /**
     * Deletes every stored row of the view whose name equals no name among the non-null submitted
     * forms. Matching is exact and case-sensitive, and each stored row is checked against the
     * whole submitted array.
     */
    private void cleanupViewVariables(Long id, AdvanceVariableForm[] searchVariables) {
        List<AdvanceSearchVariableTable> advanceSearchVariables = advanceSearchVariableService.getAdvanceSearchVariablesForView(id);

        advanceSearchVariables.stream()
                .filter(variable -> Arrays.stream(searchVariables)
                        .filter(Objects::nonNull)
                        .noneMatch(searchVariable -> searchVariable.getName().equals(variable.getName())))
                .forEach(variable -> advanceSearchVariableService.deleteAdvanceSearchVariable(variable.getId()));
    }

    /**
     * Spring's Assert throws IllegalArgumentException with the localized message for a null, empty
     * or whitespace-only name. A name the DAO reports as taken for the given id raises a
     * ServiceException instead.
     */
    private void validateView(SaveViewDto saveViewDto, Long id) {
        Assert.hasText(saveViewDto.getName(), messageHelper.getMessage("Nazwa_widoku_nie_moze_byc_pusta"));
        if (dao.existsUserSearchViewWithSameName(saveViewDto.getName(), id)) {
            throw new ServiceException(messageHelper.getMessage("widok_o_podanej_nazwie_juz_istnieje"));
        }
    }

    /**
     * Trims the text and cleans it with Jsoup's basic safelist, then unescapes XML entities. The
     * unescaped text is kept only if cleaning it again reproduces the cleaned text; otherwise the
     * cleaned, entity-escaped text is returned. For example, "a & b" cleans to "a &amp; b" and
     * unescapes to "a & b"; re-cleaning matches, so "a & b" is kept. A null input stays null.
     */
    private String escape(String optionalValue) {
        String escapedValue = Optional.ofNullable(optionalValue)
                .map(String::trim)
                .map(value -> Jsoup.clean(value, Safelist.basic()))
                .orElse(null);
        String unescapedValue = StringEscapeUtils.unescapeXml(escapedValue);
        return unescapedValue == null || Jsoup.clean(unescapedValue, Safelist.basic()).equals(escapedValue) ? unescapedValue : escapedValue;
    }
}
