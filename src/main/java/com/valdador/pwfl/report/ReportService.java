package com.valdador.pwfl.report;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.ReportsProtectionTable;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.ReportTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.FetchMode;
import org.hibernate.Session;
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
 * translated by the translations stored for them (pm_reports_tr), else through the custom language
 * bundle, as on the report list.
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
	 * The report's name or description in the current language: its stored translation, else the
	 * custom bundle (key = the stored text); the stored text when neither has one, null when there is
	 * no such report.
	 */
	public String getReportTranslation(Long reportId, TranslatedFieldType fieldType) {
		ReportsTableWrapper report = getReport(reportId);
		if (report == null) {
			return null;
		}
		String stored = storedTranslation(reportId, fieldType, LocaleContextHolder.getLocale());
		if (stored != null) {
			return stored;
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

	/**
	 * The active search variables of the view the report is made on; empty when there is no such
	 * report or it has no view.
	 */
	@SuppressWarnings("unchecked")
	public List<ReportVariableTableWrapper> getVariablesInReport(Long reportId) {
		ReportsTableWrapper report = getReport(reportId);
		if (report == null || report.getViewId() == null) {
			return new ArrayList<>();
		}
		DetachedCriteria dc = DetachedCriteria.forClass(AdvanceSearchVariableTable.class)
				.add(Restrictions.eq("viewid", String.valueOf(report.getViewId())))
				.add(Restrictions.eq("active", "on"));
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			List<AdvanceSearchVariableTable> variables = dc.getExecutableCriteria(session).list();
			return variables.stream().map(ReportVariableTableWrapper::new).collect(Collectors.toCollection(ArrayList::new));
		});
	}

	/**
	 * Translations of report names and descriptions into the language of the locale (its language
	 * tag), with their reports.
	 */
	@SuppressWarnings("unchecked")
	public List<ReportTranslationWrapper> getReportTranslationsForLocale(Locale locale) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			List<ReportTranslation> translations = translationsForLocale(locale).getExecutableCriteria(session)
					.setFetchMode("translatedEntity", FetchMode.JOIN).list();
			return translations.stream().map(ReportTranslationWrapper::of).collect(Collectors.toCollection(ArrayList::new));
		});
	}

	/**
	 * Adds a translation of the report; one translation of a field per language.
	 *
	 * @return id of the new translation
	 */
	public Long addReportTranslation(Long reportId, ReportTranslationWrapper translation) {
		if (translation.getTranslatedFieldType() == null || StringUtils.isBlank(translation.getLocale())) {
			throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
		}
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			ReportsTable report = session.get(ReportsTable.class, reportId);
			if (report == null) {
				throw new ServiceException(MessageHelper.getMessage("Raport_nie_istnieje", reportId));
			}
			Number existing = (Number) DetachedCriteria.forClass(ReportTranslation.class)
					.add(Restrictions.eq("translatedEntity", report))
					.add(Restrictions.eq("locale", translation.getLocale()))
					.add(Restrictions.eq("translatedFieldType", translation.getTranslatedFieldType()))
					.setProjection(Projections.rowCount())
					.getExecutableCriteria(session).uniqueResult();
			if (existing != null && existing.longValue() > 0) {
				throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_dla_raportu_juz_istnieje", reportId));
			}
			return (Long) session.save(ReportTranslation.builder()
					.translatedEntity(report)
					.locale(translation.getLocale())
					.value(translation.getValue())
					.translatedFieldType(translation.getTranslatedFieldType())
					.build());
		});
	}

	public void updateReportTranslation(Long id, String value) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			existingTranslation(session, id).setValue(value);
			return null;
		});
	}

	public void deleteReportTranslation(Long id) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			session.delete(existingTranslation(session, id));
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	public void deleteReportTranslationsForLocale(Locale locale) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			List<ReportTranslation> translations = translationsForLocale(locale).getExecutableCriteria(session).list();
			translations.forEach(session::delete);
			return null;
		});
	}

	/**
	 * The translation stored for the report's field in the locale (its language tag or only its
	 * language), or null.
	 */
	@SuppressWarnings("unchecked")
	private static String storedTranslation(Long reportId, TranslatedFieldType fieldType, Locale locale) {
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			List<ReportTranslation> translations = DetachedCriteria.forClass(ReportTranslation.class)
					.add(Restrictions.eq("translatedEntity.id", reportId))
					.add(Restrictions.eq("translatedFieldType", fieldType))
					.add(Restrictions.in("locale", locale.toLanguageTag(), locale.getLanguage()))
					.getExecutableCriteria(session).list();
			ReportTranslation exact = translations.stream().filter(t -> locale.toLanguageTag().equals(t.getLocale())).findFirst().orElse(null);
			return exact != null ? exact.getValue() : translations.isEmpty() ? null : translations.get(0).getValue();
		});
	}

	private static ReportTranslation existingTranslation(Session session, Long id) {
		ReportTranslation translation = session.get(ReportTranslation.class, id);
		if (translation == null) {
			throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_raportu_nie_istnieje", id));
		}
		return translation;
	}

	private static DetachedCriteria translationsForLocale(Locale locale) {
		return DetachedCriteria.forClass(ReportTranslation.class).add(Restrictions.eq("locale", locale.toLanguageTag()));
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
