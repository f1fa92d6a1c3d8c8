/*
 * Contract for loading, creating, updating and deleting user dashboards, assigning default
 * dashboards to users and groups, managing gadgets, and keeping per-locale translations of
 * dashboard fields. Several operations come in two forms: one declares the checked
 * UnauthorizedException, and the other takes a Boolean fullAccess argument and declares no checked
 * exception. Gadgets are added either by definition key to a Dashboard object, or by dashboard id
 * with raw string properties and a preferred layout, which reports its outcome through an
 * AddGadgetResult.
 */
package com.valdador.plugin.dashboard;

import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.web.support.AddGadgetResult;
import com.valdador.plugin.dashboard.web.support.GadgetAppendLayout;
import com.valdador.plugin.dashboard.web.support.UpdateForm;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.exception.DashboardAlreadyExistsException;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboardTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface DashboardService {

	/* Load dashboard */

	public Dashboard getDefaultOrOldestDashboard();

	public Dashboard getDefaultDashboard();

	public Dashboard getDefaultDashboard(User user);

	public Dashboard getDefaultDashboard(UserGroup userGroup);

	/**
	 * Declares UnauthorizedException; the fullAccess overload below declares no checked exception.
	 */
	public Dashboard getDashboard(Long id) throws UnauthorizedException;

	public Dashboard getDashboard(Long id, Boolean fullAccess);

	/**
	 * Unlike getDashboard(Long), this form also declares DashboardNotFoundException.
	 */
	public Dashboard getRequiredDashboard(Long id) throws UnauthorizedException, DashboardNotFoundException;

	/* Create dashboards */

	public Dashboard createDashboard(DashboardProperties dashboardProperties) throws DashboardAlreadyExistsException;

	/**
	 * Takes an explicit owner and, unlike the single-argument form, also declares
	 * UnauthorizedException.
	 */
	public Dashboard createDashboard(User owner, DashboardProperties dashboardProperties)
			throws DashboardAlreadyExistsException, UnauthorizedException;

	/* Delete dashboard */

	public void deleteDashboard(Long id) throws UnauthorizedException;

	/* Update dashboard */

	public void updateDashboard(Dashboard dashboard, Boolean fullAccess);
	
	/**
	 * Counterpart of the fullAccess form above; only this one declares UnauthorizedException.
	 */
	public void updateDashboard(Dashboard dashboard) throws UnauthorizedException;

	/* Default dashboards */

	public void importGadgets(Dashboard targetDashboard, Dashboard baseDashboard) throws UnauthorizedException;

	public void setUserDefaultDashboard(User user, Dashboard dashboard) throws UnauthorizedException;

	public void deleteUserDefaultDashboard(User user);

	public void setGroupDefaultDashboard(UserGroup userGroup, Dashboard dashboard) throws UnauthorizedException;

	/* Gadgets */

	public Gadget getGadget(Long id) throws UnauthorizedException;

	/**
	 * The key selects a gadget definition, and the returned Gadget is the new instance on the
	 * dashboard.
	 */
	public Gadget addGadget(Dashboard dashboard, String key) throws UnauthorizedException;

	public void removeGadget(Dashboard dashboard, Long gadgetId) throws UnauthorizedException;

	/* Other */

	public List<UserDashboard> getAll();

	/**
	 * Joins are passed as strings and may be given in any number, including none.
	 */
	public List<UserDashboardTranslation> getUserDashboardTranslationsForLocale(Locale locale, String... joins);

	public void updateUserDashboardTranslation(Long id, String translation);

	public void deleteUserDashboardTranslation(Long id);

	public Long addUserDashboardTranslation(Long id, UserDashboardTranslation translation);

	public void deleteUserDashboardTranslationsForLocale(Locale locale);

	/**
	 * Reads the translation for one field type with no locale argument; the overload below takes
	 * the locale explicitly.
	 */
	public String getUserDashboardTranslation(Long id, TranslatedFieldType fieldType);

	public String getUserDashboardTranslation(Long id, TranslatedFieldType fieldType, Locale locale);

	public boolean hasUserAccessToDashboard(User user, Dashboard dashboard);

	/**
	 * Takes property values as raw strings keyed by name, unlike updateGadgetProperties, which
	 * takes typed Property objects, and returns its outcome as an AddGadgetResult rather than
	 * declaring exceptions.
	 */
	public AddGadgetResult appendGadgetToDashboard(	Long dashboardId, 
													String gadgetKey,
													Map<String, String> properties,
													GadgetAppendLayout preferedLayout);
	
	public void updateGadgetProperties(DashboardGadget dashboardGadget, Map<String, Property<?>> properties);
	
	public void updateGadgetLayout(Long gadgetId, Layout layout);
	
	/**
	 * Takes a primitive long dashboard id, so callers cannot pass null here or to
	 * removeAllGadgets.
	 */
	public void updateDashboardMetadata(long dashboardId, UpdateForm updateForm);

	public void removeAllGadgets(long dashboardId);

}
