/*
 * Looks up the property values users stored for system dashboard gadgets, adding two user-scoped
 * finders to the editable DAO base.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadgetProperty;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * The property values users stored for system dashboard gadgets.
 */
public interface SystemDashboardGadgetPropertyDao extends EditableDao<SystemDashboardGadgetProperty, Long> {

	/**
	 * The values the given user stored, for any system gadget.
	 */
	List<SystemDashboardGadgetProperty> getByUser(User user);

	/**
	 * Narrows the user's values to one system gadget, addressed by its string id.
	 */
	List<SystemDashboardGadgetProperty> getByUserAndSystemGadgetId(User user, String systemGadgetId);

}
