/*
 * Rebuilds the stored per-language names of one loaded package's activities. The create method
 * deletes the package's rows and then batches one insert per activity of each workflow process and
 * per supported locale, all on the single connection handed to the callback. The delete method
 * runs only the shared delete step. Each name is looked up in the XPDL language bundle under the
 * activity's key, and the activity's own name is used when the bundle has none.
 */
package com.talrarex.util.locale;

import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Przetłumaczone nazwy zadań pakietu (tabela pm_activity_translation): po jednym wierszu na zadanie procesu
 * i język systemu. Nazwa pochodzi z paczki językowej XPDL (I18Nxpdl), a gdy jej tam nie ma - z definicji.
 */
public class ActivityLocale {

	private static Logger log = Logger.getLogger(ActivityLocale.class);

	/**
	 * Zapisuje na nowo nazwy zadań wczytanego pakietu we wszystkich językach systemu.
	 */
	public static void createActivityLocale(String packageId) {
		Package pack = XpdlPackageManager.getInstance().getPackage(packageId);
		// An unknown package returns before the connection is used, so the rows already stored for
		// it are left in place.
		if (pack == null) {
			log.warn("Brak pakietu " + packageId + " - nie zapisano nazw zadań");
			return;
		}
		com.talrarex.parser.wrapper.Package packageKey = XpdlKey.forPackage(packageId);
		TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			// Deleting first makes a rerun replace the package's rows instead of adding duplicates
			// beside them.
			delete(connection, packageId);
			try (PreparedStatement insert = connection.prepareStatement("insert into pm_activity_translation "
					+ "(packageid, processdefid, activitydefid, language, name) values (?, ?, ?, ?, ?)")) {
				for (WorkflowProcess process : pack.getWorkflowProcesses().toElements()) {
					for (Activity activity : process.getActivities().toElements()) {
						// The key depends only on the package, process and activity ids, so it is
						// built once and reused for every locale.
						String key = packageKey.forProcess(process.getId()).forActivity(activity.getId()).getKey();
						for (Locale locale : AbstractI18N.getSupportedLocales()) {
							insert.setString(1, packageId);
							insert.setString(2, process.getId());
							insert.setString(3, activity.getId());
							insert.setString(4, locale.getLanguage());
							insert.setString(5, new I18Nxpdl(locale).getStringWithDefault(key, activity.getName()));
							insert.addBatch();
						}
					}
				}
				// One batch covers the whole package; for example, 2 processes with 3 activities
				// each and 2 locales give 12 rows.
				insert.executeBatch();
			}
		});
	}

	/**
	 * Usuwa nazwy zadań pakietu.
	 */
	public static void deleteActivityLocale(String packageId) {
		TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			delete(connection, packageId);
		});
	}

	private static void delete(java.sql.Connection connection, String packageId) throws java.sql.SQLException {
		try (PreparedStatement delete = connection.prepareStatement("delete from pm_activity_translation where packageid=?")) {
			delete.setString(1, packageId);
			delete.executeUpdate();
		}
	}
}
