/*
 * Declares operations on users' saved search views and their per-locale field translations:
 * fetching views by id, by fetch type or by user, reading a view's translated field text with or
 * without an explicit locale, and adding, updating or deleting translations by id or by locale.
 */
package com.valdador.pwfl.view;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.dto.ViewTranslationDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.util.List;
import java.util.Locale;

/**
 * Search views (UserSearchViewTable) of the users, as ViewDto, with their translations.
 */
public interface ViewService {

	/**
	 * The declared ViewDoesNotExistException is unchecked, so callers are not forced to catch it.
	 */
	ViewDto getUserSearchView(String viewId) throws ViewDoesNotExistException;

	List<ViewDto> getViews(ViewFetchType type);

	List<ViewDto> getAllEditableViewsForUser(String userName);

	List<ViewDto> getViewsForUser(String username);

	List<ViewTranslationDto> getViewTranslationsForLocale(Locale locale);

	void deleteViewTranslationsForLocale(Locale locale);

	Long addViewTranslation(Long viewId, ViewTranslationDto viewTranslation);

	void updateViewTranslation(Long id, String newValue);

	void deleteViewTranslation(Long id);

	String getViewTranslation(Long entityId, TranslatedFieldType fieldType);

	String getViewTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);

	List<ViewDto> getMyViewsForUser(String username);

	ViewDto getView(Long id);

	void changeView(Long id, ViewDto viewDto);
}
