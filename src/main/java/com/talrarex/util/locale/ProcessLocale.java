/*
 * Keeps per-language names of process instances, one row per process and supported locale. Each
 * public method runs write or delete on the JDBC connection handed to its callback. write looks up
 * the instance's package through its process definition, deletes the instance's rows and batches
 * the inserts. It translates only when both the package id and the definition id are known. The
 * sub-flow variant writes the given process and then every process reached by following the
 * requester links downward, each with its own stored name and definition id.
 */
package com.talrarex.util.locale;

import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Przetłumaczone nazwy procesów (tabela pm_process_translation): po jednym wierszu na proces i język
 * systemu. Nazwa pochodzi z paczki językowej XPDL (I18Nxpdl, klucz definicji procesu), a gdy jej tam
 * nie ma - z nazwy procesu.
 */
public class ProcessLocale {

	private static Logger log = Logger.getLogger(ProcessLocale.class);

	/**
	 * Zapisuje na nowo nazwy procesu we wszystkich językach systemu.
	 */
	public static void createProcessLocale(String processId, String name, String procDefId) {
		TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			write(connection, processId, name, procDefId);
		});
	}

	/**
	 * Zapisuje nazwy procesu i (rekurencyjnie) jego podprocesów uruchomionych przez jego zadania.
	 */
	public static void createProcessLocaleWithSubFlow(SharkTransaction st, String processId, String name, String procDefId) {
		TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			write(connection, processId, name, procDefId);
			List<String[]> subProcesses = new ArrayList<>();
			// The walk is depth-first and pre-order: for A with children B and D, and C under B,
			// the list is B, C, D.
			collectSubProcesses(connection, processId, subProcesses);
			for (String[] subProcess : subProcesses) {
				write(connection, subProcess[0], subProcess[1], subProcess[2]);
			}
		});
	}

	/**
	 * Usuwa nazwy procesu.
	 */
	public static void deleteProcessLocale(String processId) {
		TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			delete(connection, processId);
		});
	}

	/**
	 * Replaces the process's rows rather than adding to them, so it can be called again for the
	 * same process.
	 */
	private static void write(Connection connection, String processId, String name, String procDefId) throws SQLException {
		// The package is looked up before the delete; when no process row matches, packageId is
		// null and the untranslated name is stored for every locale.
		String packageId = findPackageId(connection, processId);
		delete(connection, processId);
		try (PreparedStatement insert = connection.prepareStatement("insert into pm_process_translation "
				+ "(processid, language, name) values (?, ?, ?)")) {
			for (Locale locale : AbstractI18N.getSupportedLocales()) {
				String translated = name;
				// With either id missing, translated stays the name passed in, so each locale gets
				// the same text.
				if (packageId != null && procDefId != null) {
					String key = XpdlKey.forPackage(packageId).forProcess(procDefId).getKey();
					translated = new I18Nxpdl(locale).getStringWithDefault(key, name);
				}
				insert.setString(1, processId);
				insert.setString(2, locale.getLanguage());
				insert.setString(3, translated);
				insert.addBatch();
			}
			insert.executeBatch();
		}
		log.debug("Zapisano nazwy procesu " + processId);
	}

	private static String findPackageId(Connection connection, String processId) throws SQLException {
		try (PreparedStatement select = connection.prepareStatement("select pd.packageid from processes p "
				+ "join processdefinitions pd on pd.objectid = p.processdefinition where p.id = ?")) {
			select.setString(1, processId);
			try (ResultSet rs = select.executeQuery()) {
				// Only the first matching row is read, and no row gives null.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static void collectSubProcesses(Connection connection, String processId, List<String[]> result) throws SQLException {
		// The children are read in full and the statement is closed before recursing, so each
		// nested query runs with no result set of this level still open.
		List<String[]> found = new ArrayList<>();
		try (PreparedStatement select = connection.prepareStatement("select p.id, p.name, pd.processdefinitionid from processes p "
				+ "join processdefinitions pd on pd.objectid = p.processdefinition where p.activityrequesterprocessid = ?")) {
			select.setString(1, processId);
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					found.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3)});
				}
			}
		}
		for (String[] subProcess : found) {
			result.add(subProcess);
			// Each child is added before its own children are searched, which keeps parents ahead
			// of their descendants in the result.
			collectSubProcesses(connection, subProcess[0], result);
		}
	}

	private static void delete(Connection connection, String processId) throws SQLException {
		try (PreparedStatement delete = connection.prepareStatement("delete from pm_process_translation where processid=?")) {
			delete.setString(1, processId);
			delete.executeUpdate();
		}
	}
}
