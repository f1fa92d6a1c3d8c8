/*
 * Reads, seeds and writes notification configuration rows, keyed by a process definition id and a
 * language code, through Hibernate. Reads go through query-by-example in the session overload of
 * get, which either a TransactionWrapper transaction or a caller's session drives. Writes open
 * their own session transaction in save and delete, and each delegates to a session overload. The
 * seeding methods build one config per supported locale and pass every config to save as they go,
 * so the same objects are often saved several times. The special id "default_configuration" gets
 * text from the message bundles, while other ids get empty text.
 */
package com.talrarex.database.notifications;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;

public class NotificationConfigurationDAO {

	private static Logger log = Logger.getLogger(NotificationConfigurationDAO.class);
	
	/**
	 * Runs the session overload inside TransactionWrapper's Hibernate transaction and passes along
	 * the session it supplies, so callers need no session of their own.
	 */
	public static List<NotificationConfiguration> get(NotificationConfiguration example, int start, int limit) {
		return TransactionWrapper.get().doInHibernateTransaction((Session session) ->
			get(session, example, start, limit)
		);
	}

	public static List<NotificationConfiguration> get(String processDefId) {
		NotificationConfiguration notificationConfiguration = new NotificationConfiguration();
		notificationConfiguration.setProcessDefId(processDefId);

		// Passing start 0 and limit 0 means no offset and no cap, so this returns every row that
		// matches the example's non-null properties.
		List<NotificationConfiguration> configs = get(notificationConfiguration, 0, 0);

		// Jeśli nie ma domyślnych ustawień, to je tworzymy
		if(processDefId.equals("default_configuration") && configs.size() == 0) {
			configs = getDefaultConfigurations();

			// Zapisujemy domyślne ustawienia w bazie
			for(NotificationConfiguration defaultConfig : configs)
				NotificationConfigurationDAO.save(defaultConfig);
		}

		return configs;
	}
	
	/**
	 * Example.create matches on the example's non-null properties and by default ignores the
	 * identifier. The offset and the cap are applied only when positive: start 20 with limit 10
	 * returns the 21st to 30th matches, and 0 with 0 returns all of them.
	 */
	public static List<NotificationConfiguration> get(Session session, NotificationConfiguration example, int start, int limit) {
		Criteria criteria = session.createCriteria(NotificationConfiguration.class);
		criteria.add( Example.create(example) );

		if (start > 0) {
			criteria.setFirstResult(start);
		}

		if (limit > 0) {
			criteria.setMaxResults(limit);
		}

		return criteria.list();
	}

	/**
	 * Uses its own session transaction. If the rollback itself fails, that failure is only logged
	 * and the original exception is rethrown, so the caller always sees the first error.
	 */
	public static void save(NotificationConfiguration notificationConfiguration) {
		Session session;
		Transaction transaction = null;

		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			NotificationConfigurationDAO.save(session, notificationConfiguration);

			transaction.commit();
		} catch (HibernateException he) {
			try {
				// transaction is still null if getSession or beginTransaction failed.
				if (transaction != null)
					transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
				
			}
			throw he;
		}
	}

	/**
	 * saveOrUpdate inserts an object that has no id yet and updates one that has one, which is
	 * what lets the seeding methods save the same config repeatedly.
	 */
	public static void save(Session session, NotificationConfiguration notificationConfiguration) {
		session.saveOrUpdate(notificationConfiguration);
	}
	
	/**
	 * Uses the same transaction and rollback pattern as save.
	 */
	public static void delete(Long id) {
		Session session;
		Transaction transaction = null;

		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			NotificationConfigurationDAO.delete(session, id);

			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null)
					transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	/**
	 * load returns a reference without querying first, so a missing id surfaces as a Hibernate
	 * exception while the delete runs rather than as a silent no-op.
	 */
	public static void delete(Session session, Long id) {
		session.delete(session.load(NotificationConfiguration.class, id));
	}
	
	/**
	 * Zwraca schematy domyślnych powiadomień dla wszystkich dostępnych wersji językowych 
	 */
	public static List<NotificationConfiguration> getDefaultConfigurations() {
		// The configs returned here have already been saved once, with empty text and enabled set
		// to false.
		List<NotificationConfiguration> configs = NotificationConfigurationDAO.createEmptyConfiguration("default_configuration");

		for(NotificationConfiguration config : configs) {
			// The try sits inside the loop, so a language whose messages fail is logged and
			// skipped and the loop moves on to the next one; that config stays in the list with
			// its empty text.
			try {
				String processEnd = MessageHelper.getMessage("notifications_end_of_process", new Locale(config.getLang()));
				String activityEnd = MessageHelper.getMessage("notifications_end_of_task", new Locale(config.getLang()));
				String activityDelivered = MessageHelper.getMessage("notifications_delivered_activity", new Locale(config.getLang()));
				
				config.setProcessEnd(processEnd);
				config.setActivityEnd(activityEnd);
				config.setActivityDeliver(activityDelivered);

				// This second save updates the row that createEmptyConfiguration inserted, now
				// with the localized text.
				NotificationConfigurationDAO.save(config);
				
			} catch(Exception e) {
				log.error("Wystąpił błąd podczas pobierania domyślnych schematów powiadomień z plików językowych!", e);
			}
		}

		return configs;
	}

	/**
	 * Zwraca listę wygenerowanych, pustych schematów powiadomień dla wszystkich dosępnych wersji językowych
	 */
	public static List<NotificationConfiguration> createEmptyConfiguration(String procDefId) {
		List<NotificationConfiguration> configs = new ArrayList<NotificationConfiguration>();
		List<Locale> supportedLocales = I18N.getSupportedLocales();
		
		// Creates one config per supported locale, keeping only the language code; for example, a
		// Locale for Polish in Poland gives "pl". Two locales that share a language produce two
		// configs with the same lang.
		for(Locale locale : supportedLocales) {
			NotificationConfiguration nc = new NotificationConfiguration();
			nc.setProcessDefId(procDefId);
			nc.setLang(locale.getLanguage());
			nc.setProcessEnd("");
			nc.setActivityEnd("");
			nc.setActivityDeliver("");
			nc.setEnabled(false);

			// Saved before being added, so every returned object already has an id.
			NotificationConfigurationDAO.save(nc);
			configs.add(nc);
		}

		return configs;
	}

	/**
	 * Sprawdza czy dla konfiguracji powiadomień nie brakuje jakiejś wersji językowej.
	 * Jeśli brakuje jakiejś wersji językowej, to ją dodaje i zwraca
	 */
	public static List<NotificationConfiguration> addMissingNotificationLocales(List<NotificationConfiguration> configurations, String processDefId) {
		// Returns only the configs that were added, not the input merged with them. For example,
		// if the input has "en" and the supported locales are English and Polish, the result is a
		// single new "pl" config.
		List<Locale> supportedLocales = I18N.getSupportedLocales();
		List<NotificationConfiguration> missingConfigurations = new ArrayList<NotificationConfiguration>();

		for(Locale locale : supportedLocales) {
			boolean missingLocaleNotification = true;
			for(NotificationConfiguration config : configurations) {
				// Matching is by language code alone, and every config in the input must have a
				// non-null lang.
				if(config.getLang().equals(locale.getLanguage())) {
					missingLocaleNotification = false;
					break;
				}
			}

			if(missingLocaleNotification) {
				NotificationConfiguration newConfiguration = new NotificationConfiguration();
				newConfiguration.setLang(locale.getLanguage());
				newConfiguration.setEnabled(false);
				
				if(processDefId.equals("default_configuration")) {
					log.info("Dodawanie wersji językowej \"" + locale.getLanguage() + "\" dla powiadomienia domyślnego");
					// The default config reads the bundle directly. getString throws
					// MissingResourceException for an absent key, and nothing here catches it, so
					// the loop stops, while configs added for earlier locales stay saved.
					ResourceBundle myres = ResourceBundle.getBundle("com.talrarex.i18n.messages", locale);

					String processEnd = myres.getString("notifications_end_of_process");
					String activityEnd = myres.getString("notifications_end_of_task");
					String activityDelivered = myres.getString("notifications_delivered_activity");

					newConfiguration.setProcessDefId("default_configuration");
					newConfiguration.setProcessEnd(processEnd);
					newConfiguration.setActivityEnd(activityEnd);
					newConfiguration.setActivityDeliver(activityDelivered);
					newConfiguration.setEnabled(false);
				} else {
					log.info("Dodawanie wersji językowej \"" + locale.getLanguage() + "\" dla powiadomienia procesu \"" + processDefId + "\"");
					newConfiguration.setProcessDefId(processDefId);
					// Non-default processes get empty text, the same as createEmptyConfiguration
					// gives them.
					newConfiguration.setProcessEnd("");
					newConfiguration.setActivityEnd("");
					newConfiguration.setActivityDeliver("");
				}
				// Each addition is committed right away in its own transaction, before the next
				// locale is checked.
				NotificationConfigurationDAO.save(newConfiguration);
				missingConfigurations.add(newConfiguration);
			}
		}
		return missingConfigurations;
	}

}
