/*
 * Spring service that lists, translates, edits and deletes saved search views, turning each stored
 * view row into a DTO through toDto. Reads go through CoreTools lookups or the inherited dao.
 * Translated names and descriptions come from a translation cache whose loader falls back to an
 * HQL query over the view table. Access filtering combines per-process right checks through
 * Authorization with share protections granted to the user and to the user's groups, and a
 * "System" right marks every returned view as owned. Deletion checks rights, reports and calendars
 * first, then removes dependent rows before the view and invalidates its cached translations.
 */
package com.valdador.pwfl.view;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.UserViewSharePermissionLevel;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.distinction.VariableDistinguishService;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.security.rights.RightService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.UserSearchViewTranslation;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.dao.userSearchViewProtectionTable.UserSearchViewProtectionTableDao;
import com.valdador.pwfl.view.dao.userSearchViewTable.UserSearchViewTableDao;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.dto.ViewRightLevel;
import com.valdador.pwfl.view.dto.ViewTranslationDto;
import com.valdador.pwfl.view.dto.ViewWithRightLevelDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.view.service.viewProtection.ViewProtectionService;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

@Slf4j
@Service
@Provides(ViewService.class)
@Transactional
public class ViewServiceImpl extends EditableServiceImpl<UserSearchViewTable, Long, UserSearchViewTableDao>
        implements ViewService {

	/**
	 * Stores per-locale view translation rows. It is used for listing, adding, updating and
	 * deleting translations, and for the duplicate check in validateTranslation.
	 */
	@Autowired
	private UserSearchViewTranslationDao translationDao;
	@Autowired
	private QueryExecutor queryExecutor;
	@Autowired
	private ConfigElementTranslationsCache configElementTranslationsCache;
	@Autowired
	private MessageHelperBean messageHelper;
	@Autowired
	private ViewProtectionService viewProtectionService;
	@Autowired
	private AdvanceSearchVariableService advanceSearchVariableService;
	@Autowired
	private VariableDistinguishService variableDistinguishService;
	@Autowired
	private ViewRightsService viewRightsService;
	@Autowired
	private RightService rightService;
	@Autowired
	private ReportService reportService;
	@Autowired
	private UserInfoCache userInfoCache;
	/**
	 * Used by shouldSeeAllViews to run its right check on the Hibernate session's JDBC connection.
	 */
	@Autowired
	private TransactionWrapper transactionWrapper;
	/**
	 * Supplies the share protections for a user name or group name in getUserViewsRightsLevels.
	 */
	@Autowired
	private UserSearchViewProtectionTableDao userSearchViewProtectionTableDao;
	@Autowired
	private UserFinder userFinder;
	@Autowired
	private ViewCalendarService viewCalendarService;
	@Autowired
	private FavouritesService favouritesService;

	/**
	 * Setter injection fills the inherited dao field, which findOne, findByCriteria, get, update
	 * and delete in this class rely on.
	 */
	@Autowired
	public void setDao(UserSearchViewTableDao dao) {
		this.dao = dao;
	}
	
	/**
	 * Checks the "System" right for the current user; Sneaky.throwing lets the SQLException escape
	 * the lambda. An Authorization result of 0 means granted, and any other value means denied.
	 * getAvailableViews calls this, and so does getAvailableAllViews, so an ALL fetch runs the
	 * check twice.
	 */
	public boolean shouldSeeAllViews() {
		String userName = UserContext.current().getUser().getUserName();
		int authResult = transactionWrapper.doInHibernateJdbcConnection(connection -> Sneaky.throwing(() -> {
			return Authorization.checkRight(connection, "System", userName, false, false);
		}));
		return (authResult == 0);
	}

	/**
	 * Checks the system/workflow/processes right. A SQLException is logged and mapped to -1, so a
	 * database failure yields false instead of an exception.
	 */
	public boolean canSaveGroupAcceptation() {
		int right;
		try {
			String rightLevel = RightTreeBuilder.builder().system().workflow().processes().build();
			right = Authorization.checkRight(rightLevel, UserContext.current().getUser().getUserName(), false, false);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			right = -1;
		}
		return (right == 0);
	}

	@Override
	public ViewDto getUserSearchView(String viewId) throws ViewDoesNotExistException {
		UserSearchViewTable userSearchView = CoreTools.getUserSearchView(viewId);
		if (userSearchView == null) {
			throw new ViewDoesNotExistException(
					messageHelper.getMessage("Widok_nie_istnieje"));
		}
		return toDto(userSearchView);
	}
	
	/**
	 * Exact name match that returns null when no view has the name. changeView uses it to keep
	 * view names unique.
	 */
	public ViewDto getUserSearchViewByName(String viewName) {
		DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewTable.class)
				.add(Restrictions.eq("viewName", viewName));
		UserSearchViewTable view = dao.findOne(dc);
		if(view == null) {
			return null;
		}
		return toDto(view);
	}

	@Override
	public List<ViewDto> getViews(ViewFetchType type) {
		List<UserSearchViewTable> views;
		if (type == ViewFetchType.ALL) {
			views = CoreTools.getAllUserSearchViews();
		} else {
			String currentUsername = UserContext.current().getUser().getUserName();
			views = CoreTools.getAllUserSearchViewsForUserWithType(currentUsername, type.name().toLowerCase());
		}
		views = (views != null) ? views : new LinkedList<>();
		return views.stream().map(this::toDto)
				.sorted(Comparator.comparing(ViewDto::getTranslatedName, CollatorInstance.get()))
				.collect(Collectors.toList());
	}

	@Override
	public List<ViewDto> getAllEditableViewsForUser(String userName) {
		if(rightService.hasFullAdminRights(userName)) {
			return getViews(ViewFetchType.ALL);
		}
		return CoreTools.getAllEditableUserSearchViewsForUser(userName).stream()
				.map(this::toDto)
				.sorted(Comparator.comparing(ViewDto::getTranslatedName, CollatorInstance.get()))
				.collect(Collectors.toList());
	}

	@SneakyThrows
	@Override
	public List<ViewDto> getViewsForUser(String username) {
		Connection connection = null;
		ArrayList<UserSearchViewTable> views = CoreTools.getAvailableViewsForUser(username);
		try {
			connection = DBUtils.connectToDB();

			// Walking from the end means removing index i only shifts elements that were already
			// checked, so no unchecked view is skipped.
			for (int i = views.size() - 1; i >= 0; i--) {
				String viewId = views.get(i).getId().toString();

				AdvanceSearchVariableTable processDefVariable = CoreTools.getAdvanceSearchVariableByNameAndViewId(
						"procDefId",
						viewId
				);

				if (processDefVariable == null) {
					log.warn("Process definition id header is not present in view: " + viewId);
				} else {
					if (!hasRight(processDefVariable.getValue(), username, connection)) {
						views.remove(i);
						// Without continue, a failing processType check would remove index i
						// again, and after the first removal that index holds the next,
						// already-kept view.
						continue;
					}
				}

				AdvanceSearchVariableTable processTypeVariable = CoreTools.getAdvanceSearchVariableByNameAndViewId(
						"processType",
						viewId
				);

				if (processTypeVariable == null) {
					log.warn("Process type header is not present in view: " + viewId);
				} else {
					if (!hasRight(processTypeVariable.getValue(), username, connection)) {
						views.remove(i);
					}
				}

			}

		} finally {
			DBUtils.closeConnection(connection);
		}

		return views.stream()
				.map(this::toDto)
				.collect(Collectors.toList());
	}

	@Override
	public List<ViewTranslationDto> getViewTranslationsForLocale(Locale locale) {
		// Each stored translation row for the locale is mapped to a DTO with
		// UserSearchViewTranslation::to.
		return translationDao.findByLocale(locale, "translatedEntity").stream()
				.map(UserSearchViewTranslation::to)
				.collect(Collectors.toList());
	}

	@Override
	public void deleteViewTranslationsForLocale(Locale locale) {
		// Rows are loaded and then deleted one by one through the dao.
		translationDao.findByLocale(locale)
				.forEach(translation -> translationDao.delete(translation));
	}

	@Override
	public Long addViewTranslation(Long viewId, ViewTranslationDto viewTranslation) {
		UserSearchViewTranslation viewTranslationToAdd = UserSearchViewTranslation.builder()
				.locale(viewTranslation.getLocale())
				.value(viewTranslation.getValue())
				.translatedFieldType(viewTranslation.getTranslatedFieldType())
				.build();

		// The view is looked up by viewId when the DTO has no translated view id, and the DTO is
		// then updated with the found view's id; otherwise the DTO's translated view is used.
		if (viewTranslation.getTranslatedViewId() == null) {
			UserSearchViewTable view = CoreTools.getUserSearchView(viewId.toString());
			if (view == null) {
				throw new ServiceException(messageHelper.getMessage("Widok_nie_istnieje", new Object[] { viewId }));
			}
			viewTranslationToAdd.setTranslatedEntity(view);
			viewTranslation.setTranslatedViewId(view.getId());
		} else {
			viewTranslationToAdd.setTranslatedEntity(CoreTools.getUserSearchView(viewTranslation.getTranslatedViewId().toString()));
		}

		validateTranslation(viewTranslationToAdd);

		// Returns whatever save returns for the new translation row.
		return translationDao.save(viewTranslationToAdd);
	}

	@Override
	public void updateViewTranslation(Long id, String newValue) {
		UserSearchViewTranslation viewTranslation = translationDao.get(id);
		if (viewTranslation == null) {
			throw new ServiceException(
					messageHelper.getMessage("Tlumaczenie_widoku_nie_istnieje", new Object[] { id }));
		}
		viewTranslation.setValue(newValue);
		translationDao.update(viewTranslation);
	}

	@Override
	public void deleteViewTranslation(Long id) {
		UserSearchViewTranslation viewTranslation = translationDao.get(id);
		if (viewTranslation == null) {
			throw new ServiceException(
					messageHelper.getMessage("Tlumaczenie_widoku_nie_istnieje", new Object[] { id }));
		}
		translationDao.delete(viewTranslation);
	}

	@Override
	public String getViewTranslation(Long entityId, TranslatedFieldType fieldType) {
		// Uses the locale bound to the current thread through LocaleContextHolder.
		return getViewTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
	}

	@Override
	public String getViewTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
		// The cache is keyed by locale, VIEW, view id and field type, and the supplier runs the
		// database query only on a miss. changeView and deleteUserView invalidate these entries.
		return configElementTranslationsCache.getTranslation(
				locale,
				TranslatedConfigElementType.VIEW,
				entityId,
				fieldType,
				() -> getViewTranslationFromBase(entityId, fieldType, locale)
		);
	}

	/**
	 * A correlated subquery picks the translation for the view, locale language and field type,
	 * and COALESCE falls back to the view's own column. For example, locale pl_PL matches rows
	 * stored as "pl", and with no such row a NAME lookup returns viewName. entityId must name an
	 * existing view, since get(0) on an empty list throws. A null result becomes "".
	 */
	private String getViewTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
		String hqlQueryTranslation = "SELECT pt.value FROM UserSearchViewTranslation pt " +
				"WHERE pt.translatedEntity = p AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";

		String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " +
				getViewColumnNameForFieldType(fieldType) + ") " +
				"FROM UserSearchViewTable p " +
				"WHERE p.id=:entityId";

		Query query = queryExecutor.createQuery(hqlQuery);
		query.setParameter("entityId", entityId);
		query.setString("locale", locale.getLanguage());
		query.setString("fieldType", fieldType.toString());
		return (String) Optional.ofNullable(query.list().get(0)).orElse("");
	}

	/**
	 * The returned text is spliced directly into the HQL. Only NAME and DESCRIPTION map to
	 * columns; any other field type throws.
	 */
	private String getViewColumnNameForFieldType(TranslatedFieldType fieldType) {
		switch (fieldType) {
			case NAME:
				return "p.viewName";
			case DESCRIPTION:
				return "p.viewDescr";
			default:
				throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for View entity");
		}
	}

	/**
	 * Requires a translated entity and a field type; locale and value are not checked here.
	 * translationExists then rejects a second translation that matches an existing one.
	 */
	private void validateTranslation(UserSearchViewTranslation viewTranslation) {
		if (viewTranslation.getTranslatedEntity() == null || viewTranslation.getTranslatedFieldType() == null) {
			throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
		}
		if (translationDao.translationExists(viewTranslation)) {
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_widoku_juz_istnieje",
					new Object[] { viewTranslation.getTranslatedEntity().getId() }));
		}
	}
	
	@Override
	public List<ViewDto> getMyViewsForUser(String username) {
		DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewTable.class)
				.add(Restrictions.eq("userName", username));
		
		return dao.findByCriteria(dc).stream()
				.map(this::toDto)
				.collect(Collectors.toList());
	}
	
	@Override
	@Nullable
	public ViewDto getView(Long id) {
		UserSearchViewTable view = dao.get(id);
		return view == null ? null : toDto(view);
	}
	
	/**
	 * The checks run in order: rights, then dependent reports, then view calendars. Any of them
	 * stops the deletion before anything is removed.
	 */
	public void deleteView(Long id) {
		if(!viewRightsService.hasRightsToView(id)) {
			throw new ServiceException(
					messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
		}
		if(reportService.getReportsBasedOnView(id).size() > 0) {
			throw new ServiceException(
					messageHelper.getMessage("Nie_mozna_usunac_widoku_ze_wzgledu_na_raport"));
		}
		if(viewCalendarService.existsByViewId(id)) {
			throw new ServiceException(
					messageHelper.getMessage("Nie_mozna_usunac_widoku_ze_wzgledu_na_kalendarz_widokowy")
			);
		}
		UserSearchViewTable userSearchView = dao.get(id);
		deleteUserView(userSearchView);
	}

	/**
	 * Protections, search variables, distinctions and favourite entries are removed before the
	 * view row. The cache is invalidated last, so later lookups no longer return the deleted
	 * view's translations.
	 */
	private void deleteUserView(UserSearchViewTable userSearchView) {
		viewProtectionService.getViewProtections(userSearchView.getId())
				.forEach(viewProtection -> viewProtectionService.deleteSearchViewProtection(viewProtection.getId()));
		advanceSearchVariableService.getAdvanceSearchVariablesForView(userSearchView.getId())
				.forEach(advanceSearchVariableTable -> advanceSearchVariableService.deleteAdvanceSearchVariable(advanceSearchVariableTable.getId()));
		variableDistinguishService.getVariableDistinguishTablesForView(userSearchView.getId())
				.forEach(variableDistinguishTable -> variableDistinguishService.deleteVariableDistinguish(variableDistinguishTable.getId()));
		deleteFavouriteElementsForView(userSearchView.getId());
		dao.delete(userSearchView);
		configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.VIEW, userSearchView.getId());
	}

	/**
	 * Finds favourite elements of type "myview" whose parameter is the view id as text, and groups
	 * them by set. For example, elements 5 and 7 in set 2 and element 9 in set 3 give {2:[5,7],
	 * 3:[9]}, so each set is loaded and updated once. Sets that cannot be loaded are skipped.
	 */
	private void deleteFavouriteElementsForView(Long viewId) {
		Query query = queryExecutor.createQuery("from FavouriteElement where type = :type and parameter = :parameter");
		query.setString("type", "myview");
		query.setString("parameter", viewId.toString());
		List<FavouriteElement> favouriteElements = query.list();
		Map<Long, List<Long>> elementIdsBySetId = favouriteElements.stream()
				.collect(Collectors.groupingBy(element -> element.getSet().getId(),
						Collectors.mapping(FavouriteElement::getId, Collectors.toList())));
		for(Map.Entry<Long, List<Long>> entry : elementIdsBySetId.entrySet()) {
			Long setId = entry.getKey();
			List<Long> elementIds = entry.getValue();
			FavouritesSet set = favouritesService.getFavourites(setId);
			if (set != null) {
				set.getElements().removeIf(element -> elementIds.contains(element.getId()));
				favouritesService.updateFavourites(set);
			}
		}

	}

	@Override
	public void changeView(Long id, ViewDto viewDto) {
		if(!viewRightsService.hasRightsToView(id)) {
			throw new ServiceException(
					messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
		}
		UserSearchViewTable userSearchView = dao.get(id);
		String viewName = Jsoup.clean(viewDto.getName().trim(), Safelist.basic());
		// The comparison uses the cleaned name, so input that differs only by markup the cleaner
		// removes counts as unchanged.
		if(!userSearchView.getViewName().equals(viewName)) {
			ViewDto userSearchViewByName = getUserSearchViewByName(viewName);
			if(userSearchViewByName != null && !userSearchViewByName.getId().equals(userSearchView.getId())) {
				throw new ServiceException(
						messageHelper.getMessage("widok_o_podanej_nazwie_juz_istnieje")
				);
			}
		}
		userSearchView.setViewName(viewName.trim());
		String descriptor = viewDto.getDescription() != null ? Jsoup.clean(viewDto.getDescription().trim(), Safelist.basic()) : "";
		userSearchView.setViewDescr(descriptor);
		if (viewDto.getAccessLevel() != null) {
			userSearchView.setAccessLevel(viewDto.getAccessLevel());
		}

		dao.update(userSearchView);
		configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.VIEW, id);
	}

	/**
	 * Dispatches on the fetch type, and for users with the "System" right marks every returned
	 * view OWNER afterwards. Public fetches have already dropped views the user owns before that
	 * override. The result is sorted by translated name with the collator.
	 */
	public List<ViewWithRightLevelDto> getAvailableViews(DetailedViewFetchType viewFetchType) {
		String username = UserContext.current().getUser().getUserName();
		List<ViewWithRightLevelDto> viewsDto;
		switch (viewFetchType) {
			case ALL:
				viewsDto = getAvailableAllViews(username);
				break;
			case PRIVATE:
			case PRIVATE_NOT_SHARED:
			case PRIVATE_SHARED_TO_READ:
			case PRIVATE_SHARED_TO_EDIT:
				viewsDto = getAvailablePrivateViews(username, viewFetchType);
				break;
			case PUBLIC:
				viewsDto = getAvailablePublicViewsWithRightLevel(username, null);
				break;
			case PUBLIC_SHARED_TO_READ:
				viewsDto = getAvailablePublicViewsWithRightLevel(username, ViewRightLevel.PREVIEW);
				break;
			case PUBLIC_SHARED_TO_EDIT:
				viewsDto = getAvailablePublicViewsWithRightLevel(username, ViewRightLevel.EDIT);
				break;
			default:
				// Reached only by a DetailedViewFetchType constant that has no case here.
				throw new IncompatibleClassChangeError();
		}
		if (shouldSeeAllViews()) {
			viewsDto.forEach(viewDto -> viewDto.setViewRightLevel(ViewRightLevel.OWNER));
		}

		return viewsDto.stream()
				.sorted(Comparator.comparing(ViewDto::getTranslatedName, CollatorInstance.get()))
				.collect(Collectors.toList());
	}

	/**
	 * Uses the JSON search form model when the view has one: its process definition id and every
	 * process type value must be allowed. Otherwise it falls back to the procDefId and processType
	 * search variables. Any exception, such as a JSON parse failure or an absent variable whose
	 * getValue throws, is logged and returns false.
	 */
	public boolean hasRightsToProcessesInView(String userName, Long id) {
		try {
			UserSearchViewTable userSearchViewTable = CoreTools.getUserSearchView(id.toString());
			if (userSearchViewTable.getSearchFormModel() != null) {
				SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(
						userSearchViewTable.getSearchFormModel(),
						SearchFormModelDto.class
				);
				String processDefinitionId = searchFormModelDto
						.getProcessVariablesSearchModel().getProcessDefinitionId();

				if (!hasRight(processDefinitionId, userName)) {
					return false;
				}

				String[] processTypes = searchFormModelDto
						.getProcessDetailsSearchModel().getProcessDefinitionId().getValues();
				// Every listed process type must pass, and an empty array passes.
				for (String processType : processTypes) {
					if (!hasRight(processType, userName)) {
						return false;
					}
				}

				return true;
			}

			AdvanceSearchVariableTable processDefVariable = CoreTools.getAdvanceSearchVariableByNameAndViewId(
					"procDefId",
					id.toString()
			);

			String processDefId = processDefVariable.getValue();

			if (!hasRight(processDefId, userName)) {
				return false;
			}

			AdvanceSearchVariableTable processTypeVariable = CoreTools.getAdvanceSearchVariableByNameAndViewId(
					"processType",
					id.toString()
			);

			String processType = processTypeVariable.getValue();

			return hasRight(processType, userName);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Without the "System" right, an owned view gets OWNER and any other view takes its level from
	 * the share map. A view the CoreTools list returns but the map lacks is left with a null
	 * level.
	 */
	private List<ViewWithRightLevelDto> getAvailableAllViews(String username) {
		if (shouldSeeAllViews()) {
			List<UserSearchViewTable> views = CoreTools.getAllUserSearchViews();
			List<ViewWithRightLevelDto> viewsDto = convertToViewsWithRightLevel(views);
			viewsDto.forEach(viewDto1 -> viewDto1.setViewRightLevel(ViewRightLevel.OWNER));
			return viewsDto;
		} else {
			// fetching views with ownership and views shared in edit or preview mode
			List<UserSearchViewTable> views = CoreTools.getAvailableViewsForUser(username);
			List<ViewWithRightLevelDto> viewsDto = convertToViewsWithRightLevel(views);

			Map<Long, ViewRightLevel> viewsRightLevelMap = getUserViewsRightsLevels(username);
			for (ViewWithRightLevelDto viewDto : viewsDto) {
				boolean isOwner = viewDto.getOwnerUsername().equals(username);
				ViewRightLevel viewRightLevel = isOwner ? ViewRightLevel.OWNER : viewsRightLevelMap.get(viewDto.getId());
				viewDto.setViewRightLevel(viewRightLevel);
			}

			return viewsDto;
		}
	}

	/**
	 * Every private variant is marked OWNER. PRIVATE reuses the type lookup with "private", and
	 * any other type yields an empty list.
	 */
	private List<ViewWithRightLevelDto> getAvailablePrivateViews(String username,
			DetailedViewFetchType viewFetchType) {
		List<UserSearchViewTable> views;
		switch (viewFetchType) {
			case PRIVATE_NOT_SHARED:
				views = CoreTools.getPrivateViewsNotShared(username);
				break;
			case PRIVATE_SHARED_TO_READ:
				views = CoreTools.getPrivateViewsSharedToRead(username);
				break;
			case PRIVATE_SHARED_TO_EDIT:
				views = CoreTools.getPrivateViewsSharedToEdit(username);
				break;
			case PRIVATE:
				views = CoreTools.getAllUserSearchViewsForUserWithType(
						username,
						viewFetchType.name().toLowerCase()
				);
				break;
			default:
				views = new ArrayList<>();
		}
		List<ViewWithRightLevelDto> viewsDto = convertToViewsWithRightLevel(views);
		viewsDto.forEach(viewDto -> viewDto.setViewRightLevel(ViewRightLevel.OWNER));

		return viewsDto;
	}

	/**
	 * Starts from the share map and keeps entries of the requested level, or all entries when the
	 * level is null. It loads each view by id and drops views the user owns. For example,
	 * {10:EDIT, 11:PREVIEW} with PREVIEW keeps only view 11, and if the user owns view 11 the
	 * result is empty.
	 */
	private List<ViewWithRightLevelDto> getAvailablePublicViewsWithRightLevel(String username,
			ViewRightLevel viewRightLevel) {
		Map<Long, ViewRightLevel> viewsRightLevelMap = getUserViewsRightsLevels(username);
		return viewsRightLevelMap
				.entrySet()
				.stream()
				.filter(entry -> viewRightLevel == null || entry.getValue().equals(viewRightLevel))
				.map(entry -> {
					UserSearchViewTable userSearchViewTable = get(entry.getKey());
					ViewWithRightLevelDto viewWithRightLevelDto = toViewWithRightLevelDto(userSearchViewTable);
					boolean isOwner = viewWithRightLevelDto.getOwnerUsername().equals(username);
					viewWithRightLevelDto.setViewRightLevel(isOwner ? ViewRightLevel.OWNER : entry.getValue());
					return viewWithRightLevelDto;
				})
				.filter(viewWithRightLevelDto -> viewWithRightLevelDto.getViewRightLevel() != ViewRightLevel.OWNER)
				.toList();
	}

	/**
	 * ReflectionUtils.shallowCopyFieldState needs the target to be the source's class or a
	 * subclass, which holds because ViewWithRightLevelDto is a ViewDto. The right level is left
	 * unset for callers to fill in.
	 */
	private ViewWithRightLevelDto toViewWithRightLevelDto(UserSearchViewTable userSearchViewTable) {
		ViewDto viewDto = toDto(userSearchViewTable);
		ViewWithRightLevelDto viewWithRightLevelDto = new ViewWithRightLevelDto();
		ReflectionUtils.shallowCopyFieldState(viewDto, viewWithRightLevelDto);
		return viewWithRightLevelDto;
	}

	/**
	 * A null input gives a new empty ArrayList. Otherwise Stream.toList returns an unmodifiable
	 * list, though its DTOs can still be changed.
	 */
	private List<ViewWithRightLevelDto> convertToViewsWithRightLevel(List<UserSearchViewTable> userSearchViewTables) {
		if (userSearchViewTables == null) {
			return new ArrayList<>();
		}
		return userSearchViewTables.stream().map(this::toViewWithRightLevelDto).toList();
	}

	/**
	 * Direct shares fill the map first, and group shares then only add missing views or raise
	 * PREVIEW to EDIT. For example, a user PREVIEW and a group EDIT on view 4 give EDIT, while a
	 * user EDIT and a group PREVIEW stay EDIT. Among groups, the first level seen is kept unless a
	 * later one is EDIT.
	 */
	private Map<Long, ViewRightLevel> getUserViewsRightsLevels(String username) {
		// fetching views shared to user in edit or preview mode
		Map<Long, ViewRightLevel> viewRightLevelMap = new HashMap<>();
		List<UserSearchViewProtectionTable> userProtections = userSearchViewProtectionTableDao
				.getViewProtectionsForResource(username, false);
		for (UserSearchViewProtectionTable protectionTable : userProtections) {
			viewRightLevelMap.put(protectionTable.getViewId(), toViewRightLevel(protectionTable.getPermissionLevel()));
		}

		// fetching views shared to user's groups in edit or preview mode
		Set<UserGroup> groupSet = userFinder.findByUserName(username, "groups").getGroups();
		for (UserGroup group : groupSet) {
			List<UserSearchViewProtectionTable> groupProtections = userSearchViewProtectionTableDao
					.getViewProtectionsForResource(group.getName(), true);
			for (UserSearchViewProtectionTable protectionTable : groupProtections) {
				ViewRightLevel currentValue = viewRightLevelMap.get(protectionTable.getViewId());
				ViewRightLevel newValue = toViewRightLevel(protectionTable.getPermissionLevel());
				// If entry doesn't exist or is in preview mode and new entry is in edit mode,
				// override entry with edit mode
				if (currentValue == null || (currentValue != newValue && newValue.equals(ViewRightLevel.EDIT))) {
					viewRightLevelMap.put(protectionTable.getViewId(), toViewRightLevel(protectionTable.getPermissionLevel()));
				}
			}
		}
		return viewRightLevelMap;
	}

	/**
	 * Maps the stored share level to the DTO level; any constant other than EDIT or PREVIEW
	 * throws.
	 */
	private ViewRightLevel toViewRightLevel(UserViewSharePermissionLevel userViewSharePermissionLevel) {
		ViewRightLevel level;
		switch (userViewSharePermissionLevel) {
			case EDIT:
				level = ViewRightLevel.EDIT;
				break;
			case PREVIEW:
				level = ViewRightLevel.PREVIEW;
				break;
			default:
				throw new IncompatibleClassChangeError();
		}
		return level;
	}

	/**
	 * Each conversion performs two translation lookups, for name and description. String flags
	 * count as true only for "true" in any case, so null or other text gives false. Missing icon
	 * name or color gives null codes.
	 */
	private ViewDto toDto(UserSearchViewTable view) {
		return ViewDto.builder()
				.id(view.getId())
				.name(view.getViewName())
				.translatedName(getViewTranslation(view.getId(), TranslatedFieldType.NAME))
				.accessLevel(view.getAccessLevel().name())
				.translatedAccessLevel(messageHelper.getOptionalMessage(view.getAccessLevelName()))
				.description(view.getViewDescr())
				.source(messageHelper.getOptionalMessage(view.getSource()))
				.translatedDescription(getViewTranslation(view.getId(), TranslatedFieldType.DESCRIPTION))
				.ownerUsername(view.getUserName())
				.ownerFullName(getOwnerFullName(view.getUserName()))
				.iconName(Objects.nonNull(view.getIconName()) ? view.getIconName().getCode() : null)
				.iconColor(Objects.nonNull(view.getIconColor()) ? view.getIconColor().getCode() : null)
				.acceptManyTasks(StringUtils.equalsIgnoreCase(view.getAcceptManyTasks(), "true"))
				.showSearchResultOnResults(StringUtils.equalsIgnoreCase(view.getShowSearchResultOnResult(), "true"))
				.searchFormModel(view.getSearchFormModel())
				.showOnlyLatestActivityDetails(view.isShowOnlyLatestActivityDetails())
				.acceptFromAllPages(StringUtils.equalsIgnoreCase(view.getAcceptFromAllPages(), "true"))
				.enableDocumentZipExport(view.isEnableDocumentZipExport())
				.build();
	}

	/**
	 * A blank process id imposes no restriction and returns true. Otherwise the view right under
	 * system/workflow/processes is checked for that id, where 0 means granted; Authorization
	 * handles its own connection here.
	 */
	private boolean hasRight(String processDefId, String username) throws SQLException {
		if (StringUtils.isNotBlank(processDefId)) {
			String rightLevel = RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build();
			return Authorization.checkRight(rightLevel, username, false, false) == 0;
		}

		return true;
	}

	/**
	 * Same check as the two-argument overload, but on the caller's connection, so the loop in
	 * getViewsForUser reuses one connection.
	 */
	private boolean hasRight(String processDefId, String username, Connection connection) throws SQLException {
		if (StringUtils.isNotBlank(processDefId)) {
			String rightLevel = RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build();
			return Authorization.checkRight(connection, rightLevel, username, false, false) == 0;
		}

		return true;
	}
	
	/**
	 * An empty user name gives null, and any lookup exception is swallowed as null, so an unknown
	 * owner never breaks DTO conversion.
	 */
	private String getOwnerFullName(String ownerUsername) {
		if(StringUtils.isEmpty(ownerUsername)) {
			return null;
		}
		try {
			return userInfoCache.get(ownerUsername).getFullName();
		}catch(Exception ex) {
			return null;
		}
	}
}
