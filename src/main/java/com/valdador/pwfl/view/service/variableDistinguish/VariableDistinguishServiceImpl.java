/*
 * Spring service over the distinction DAO that adds view-rights checks to the per-view operations.
 * Reads and writes go either through inherited generic helpers or straight to the injected dao.
 * Lookups by view, single deletes and replacements consult ViewRightsService first, and when
 * rights are missing they throw ServiceException with one localized message. The whole class is
 * transactional, so a method's deletes and saves commit together.
 */
package com.valdador.pwfl.view.service.variableDistinguish;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.dao.variableDistinguishTable.VariableDistinguishTableDao;
import com.valdador.pwfl.view.distinction.VariableDistinguishTable;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VariableDistinguishServiceImpl
		extends EditableServiceImpl<VariableDistinguishTable, Long, VariableDistinguishTableDao>
		implements VariableDistinguishService {

	@Autowired
	private ViewRightsService viewRightsService;

	@Autowired
	private MessageHelperBean messageHelper;

	/**
	 * Setter injection fills the dao field declared in EditableServiceImpl, and the methods here
	 * call that field directly.
	 */
	@Autowired
	public void setDao(final VariableDistinguishTableDao dao) {
		this.dao = dao;
	}

	@Override
	public List<VariableDistinguishTable> getDistinctions() {
		return getAll();
	}

	@Override
	public long saveDistinction(final VariableDistinguishTable distinction) {
		return save(distinction);
	}

	@Override
	public void updateDistinction(final VariableDistinguishTable distinction) {
		update(distinction);
	}

	@Override
	public List<VariableDistinguishTable> getVariableDistinguishTablesForView(final Long id) {
		// Without rights the caller gets an exception, never an empty list.
		if (viewRightsService.hasRightsToView(id)) {
			return dao.getVariableDistinguishTablesForView(id);
		}
		throw new ServiceException(
				messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));

	}

	@Override
	public VariableDistinguishTable getVariableDistinguish(final Long id) {
		return dao.get(id);
	}

	@Override
	public void deleteVariableDistinguish(final Long id) {
		VariableDistinguishTable variableDistinguish = dao.get(id);
		// An unknown id raises the same message as a rights failure, so callers cannot tell the
		// two cases apart.
		if (variableDistinguish == null) {
			throw new ServiceException(
					messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
		}
		// viewId is stored as text; a non-numeric or null value makes Long.valueOf throw
		// NumberFormatException before any rights check.
		if (viewRightsService.hasRightsToView(Long.valueOf(variableDistinguish.getViewId()))) {
			delete(variableDistinguish);
		} else {
			throw new ServiceException(
					messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
		}
	}

	@Override
	public void replaceDistinctionsForView(Long viewId, List<VariableDistinguishTable> distinctions) {
		// The rights check in the lookup runs before anything is deleted. Deletes and saves share
		// one transaction, so a failure part-way rolls back the whole replacement. The incoming
		// distinctions are not tied to viewId here; each one keeps its own viewId, and rights are
		// checked for that view too.
		for (VariableDistinguishTable distinction : distinctions) {
			if (!viewRightsService.hasRightsToView(Long.valueOf(distinction.getViewId()))) {
				throw new ServiceException(messageHelper
						.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
			}
		}
		getVariableDistinguishTablesForView(viewId).forEach(dao::delete);
		distinctions.forEach(dao::save);
	}

	@Override
	public void deleteAllVariableDistinguishForView(Long id) {
		// Reuses the rights-checked lookup, so without rights nothing is deleted and
		// ServiceException is thrown. A view with no rows deletes nothing.
		getVariableDistinguishTablesForView(id).forEach(dao::delete);

	}

}
