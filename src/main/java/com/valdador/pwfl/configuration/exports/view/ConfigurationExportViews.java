/*
 * Builds the exported form of search views. exportConfiguration takes the view rows from the
 * caller and loads every variable, protection and variable-distinguish row once through the query
 * methods below. For each view it then filters those lists in memory by the view's id and converts
 * the matches into the view DTO. Auxiliary views are dropped, a view with any visible distinguish
 * entry is marked to show its properties, and the result is sorted by display value ignoring case.
 * getAllViews supplies view rows, but exportConfiguration does not call it itself.
 */
package com.valdador.pwfl.configuration.exports.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewProtectionConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewVariableConverter;
import com.valdador.pwfl.configuration.converters.view.ConfigurationDtoViewVariableDistinguishConverter;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.distinction.VariableDistinguishTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportViews {
	
	/**
	 * Each of the three preloaded lists is scanned once per view, so the work grows with views
	 * times rows. An empty input list gives an empty result.
	 */
	public List<ConfigurationDtoView> exportConfiguration(List<UserSearchViewTable> allViewsInBase) {
		List<ConfigurationDtoView> views = new ArrayList<>();
		
		List<AdvanceSearchVariableTable> allViewsVariablesInBase = getAllViewsVariables();
		List<UserSearchViewProtectionTable> allViewsProtectionsInBase = getAllViewsProtections();
		List<VariableDistinguishTable> allViewsVariablesDistinguishInBase = getAllViewsVariablesDistinguish();
		
		for( UserSearchViewTable viewInBase : allViewsInBase ) {
			// auxiliary views are not exported
			if(viewInBase.getViewName().contains("_aux_")) {
				continue;
			}
			ConfigurationDtoView view = ConfigurationDtoViewConverter.convertToDto(viewInBase);
			// Variable rows hold the view id as a string, so the view's id is turned into a string
			// before comparing. Filtering keeps the id order the query returned.
			List<AdvanceSearchVariableTable> viewVariablesInBase = allViewsVariablesInBase.stream()
					.filter(v -> v.getViewid().equals(viewInBase.getId().toString()))
					.collect(Collectors.toList());
			view.getVariables().setList(ConfigurationDtoViewVariableConverter.convertToDto(viewVariablesInBase));
			
			// Protections are compared with equals on the id objects themselves, not their string
			// form, so both ids must be of the same type to match.
			List<UserSearchViewProtectionTable> viewProtectionsInBase = allViewsProtectionsInBase.stream()
					.filter(v -> v.getViewId().equals(viewInBase.getId()))
					.collect(Collectors.toList());
			view.getProtections().setList(ConfigurationDtoViewProtectionConverter.convertToDto(viewProtectionsInBase));
			
			List<VariableDistinguishTable> viewVariablesDistinguishInBase = allViewsVariablesDistinguishInBase.stream()
					.filter(v -> v.getViewId().equals(viewInBase.getId().toString()))
					.collect(Collectors.toList());
			view.getVariableDistinguish().setList(ConfigurationDtoViewVariableDistinguishConverter.convertToDto(viewVariablesDistinguishInBase));
			
			// One visible entry is enough: with three entries of which only one is not hidden,
			// both flags are still set. With every entry hidden, or no entries, the metadata the
			// converter set is left as it is.
			if(view.getVariableDistinguish().getList().stream().anyMatch(vd -> !vd.getMetadata().isHidden())) {
				view.getMetadata().setDisplayProperties(true);
				view.getVariableDistinguish().getMetadata().setHidden(false);
			}
			
			views.add(view);
		}

		// Case is ignored when sorting, so "alpha" comes before "Beta".
		return views
				.stream()
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue(), String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());
	}
	
	/**
	 * Loads every view row in one query inside the wrapper's Hibernate transaction, with no filter
	 * and no ordering.
	 */
	public List<UserSearchViewTable> getAllViews() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewTable.class);
			return dc.getExecutableCriteria(session).list();
		});
	}
	
	public List<AdvanceSearchVariableTable> getAllViewsVariables() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(AdvanceSearchVariableTable.class);
			// Ascending id order here is what gives each view's variables their id order after the
			// in-memory filter.
			dc.addOrder(Order.asc("id"));
			return dc.getExecutableCriteria(session).list();
		});
	}
	
	public List<UserSearchViewProtectionTable> getAllViewsProtections() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewProtectionTable.class);
			return dc.getExecutableCriteria(session).list();
		});
	}
	
	public List<VariableDistinguishTable> getAllViewsVariablesDistinguish() {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			DetachedCriteria dc = DetachedCriteria.forClass(VariableDistinguishTable.class);
			return dc.getExecutableCriteria(session).list();
		});
	}
	
}
