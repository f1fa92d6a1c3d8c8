package com.valdador.pwfl.report;

import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Reports of the users (pm_reports). A user's private reports are the ones he owns; his public
 * reports are the ones shared with him (pm_reports_protection). Names and descriptions are
 * translated through the custom language bundle, as on the report list.
 */
@Service
public class ReportService {

	public static final String PRIVATE = "private";

	public static final String PUBLIC = "public";

	/**
	 * The user's reports of the given type ("private" or "public"), by name; a new, modifiable list.
	 */
	public List<ReportsTableWrapper> getReports(String userName, String type) {
		DetachedCriteria dc = DetachedCriteria.forClass(ReportsTable.class);
		if (PRIVATE.equals(type)) {
			dc.add(Restrictions.eq("userName", userName));
		} else if (PUBLIC.equals(type)) {
			dc.add(Property.forName("id").in(sharedWith(userName)));
		} else {
			return new ArrayList<>();
		}
		dc.addOrder(Order.asc("reportName"));
		return find(dc);
	}

	public ReportsTableWrapper getReport(String reportId) {
		return getReport(Long.valueOf(reportId));
	}

	/**
	 * The report of the given id, null when there is none.
	 */
	public ReportsTableWrapper getReport(Long reportId) {
		List<ReportsTableWrapper> reports = find(DetachedCriteria.forClass(ReportsTable.class).add(Restrictions.idEq(reportId)));
		return reports.isEmpty() ? null : reports.get(0);
	}

	/**
	 * True when the user owns the report or it is shared with him.
	 */
	public boolean hasRightsToReport(String userName, String reportId) {
		Long id = Long.valueOf(reportId);
		DetachedCriteria dc = DetachedCriteria.forClass(ReportsTable.class)
				.add(Restrictions.idEq(id))
				.add(Restrictions.or(Restrictions.eq("userName", userName), Property.forName("id").in(sharedWith(userName))));
		return !find(dc).isEmpty();
	}

	/**
	 * The report's name or description in the current language (custom bundle, key = the stored
	 * text); the stored text when the bundle has none, null when there is no such report.
	 */
	public String getReportTranslation(Long reportId, TranslatedFieldType fieldType) {
		ReportsTableWrapper report = getReport(reportId);
		if (report == null) {
			return null;
		}
		String value = fieldType == TranslatedFieldType.DESCRIPTION ? report.getDescription() : report.getName();
		if (StringUtils.isEmpty(value)) {
			return value;
		}
		return new I18NCustom(LocaleContextHolder.getLocale()).getStringWithDefault(value, value);
	}

	public List<ReportsTableWrapper> getAll() {
		return find(DetachedCriteria.forClass(ReportsTable.class).addOrder(Order.asc("id")));
	}

	/**
	 * Reports made on the given search view.
	 */
	public List<ReportsTableWrapper> getReportsBasedOnView(Long viewId) {
		return find(DetachedCriteria.forClass(ReportsTable.class).add(Restrictions.eq("viewId", viewId)));
	}

	private static DetachedCriteria sharedWith(String userName) {
		return DetachedCriteria.forClass(ReportsProtectionTable.class)
				.add(Restrictions.eq("shareUserId", userName))
				.setProjection(Projections.property("reportId"));
	}

	@SuppressWarnings("unchecked")
	private List<ReportsTableWrapper> find(DetachedCriteria dc) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			List<ReportsTable> reports = dc.getExecutableCriteria(session).list();
			return reports.stream().map(ReportsTableWrapper::new).collect(Collectors.toCollection(ArrayList::new));
		});
	}
}
