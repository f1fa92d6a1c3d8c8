/*
 * Moves existing process instances onto another version of their XPDL package by repointing rows
 * in the processes and activities tables. updateAllProcessesToVersion collects the created
 * processes of one package version, grouped by process definition id, and hands them to
 * updateProcessesToVersion. That method resolves the target definition once per group and moves
 * each process, all inside one transaction. Processes that cannot be moved are reported in the
 * returned map, while any SQL or runtime error rolls back every move.
 */
package com.talrarex.system.scheduler.tasks.internal;

import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Zadania pakietow uruchamiane w tle (MemoryTask z PackageProcessesServlet): przeniesienie procesow
 * na inna wersje ich pakietu - proces (i jego zadania) wskazuje potem definicje procesu o tym
 * samym id z wersji docelowej.
 */
public class PackageTasks {

	private static final Logger log = Logger.getLogger(PackageTasks.class);

	/**
	 * Przenosi podane procesy (wg id definicji procesu) na wersje docelowa pakietu.
	 *
	 * @return procesy, ktorych nie przeniesiono (id procesu - powod); pusta mapa, gdy wszystkie
	 */
	public Map<String, String> updateProcessesToVersion(Map<String, List<String>> processes, int targetVersion) throws SQLException {
		Map<String, String> failures = new LinkedHashMap<String, String>();
		Connection connection = DBManagement.ConnectToDB();
		try {
			// Auto-commit is turned off so that all moves are committed together. A process row
			// and its activity rows therefore never end up pointing at different versions.
			connection.setAutoCommit(false);
			for (Map.Entry<String, List<String>> entry : processes.entrySet()) {
				String processDefId = entry.getKey();
				String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
				// The target is looked up once per definition id. The version is bound as text
				// through setString.
				Object[] target = findDefinition(connection, packageId, processDefId, String.valueOf(targetVersion));
				for (String processId : entry.getValue()) {
					// When the target definition is missing, every process of this group fails
					// with the same reason. The remaining groups are still processed.
					if (target == null) {
						failures.put(processId, "Brak definicji procesu " + processDefId + " w wersji " + targetVersion + " pakietu " + packageId);
					} else if (!moveProcess(connection, processId, target)) {
						failures.put(processId, "Brak procesu " + processId);
					}
				}
			}
			connection.commit();
		} catch (SQLException | RuntimeException e) {
			connection.rollback();
			throw e;
		} finally {
			// Auto-commit is restored before the connection is closed.
			connection.setAutoCommit(true);
			DBManagement.CloseConnection(connection);
		}
		log.info("Przeniesiono procesy na wersje " + targetVersion + ", nieprzeniesione: " + failures.size());
		return failures;
	}

	/**
	 * Przenosi wszystkie procesy danej wersji pakietu na wersje docelowa.
	 */
	public Map<String, String> updateAllProcessesToVersion(String packageId, String packageVersion, int targetVersion) throws SQLException {
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(packageId, packageVersion);
		Map<String, List<String>> processes = new LinkedHashMap<String, List<String>>();
		for (Map<String, Object> process : DBManagement.getCreatedProcessesForPackage(pack, null, null, null, null,
				Collections.emptyList())) {
			// Process ids are grouped by definition id in first-seen order. For example, rows
			// (defA,p1), (defB,p2), (defA,p3) become defA=[p1,p3] and defB=[p2].
			processes.computeIfAbsent((String) process.get("processdefinitionid"), id -> new ArrayList<String>())
					.add((String) process.get("id"));
		}
		return updateProcessesToVersion(processes, targetVersion);
	}

	/** objectid i nazwa definicji procesu w danej wersji pakietu; null gdy brak */
	private Object[] findDefinition(Connection connection, String packageId, String processDefId, String version) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement("SELECT objectid, name FROM processdefinitions"
				+ " WHERE packageid = ? AND processdefinitionid = ? AND processdefinitionversion = ?")) {
			statement.setString(1, packageId);
			statement.setString(2, processDefId);
			statement.setString(3, version);
			try (ResultSet rs = statement.executeQuery()) {
				// Only the first matching row is read. The objectid comes back as a BigDecimal and
				// is passed on as it is through setObject in moveProcess.
				return rs.next() ? new Object[] { rs.getBigDecimal(1), rs.getString(2) } : null;
			}
		}
	}

	private boolean moveProcess(Connection connection, String processId, Object[] target) throws SQLException {
		// The process row gets the new definition, its name and an incremented objectversion.
		// Activity rows get only the new definition name.
		try (PreparedStatement process = connection.prepareStatement(
				"UPDATE processes SET processdefinition = ?, pdefname = ?, objectversion = objectversion + 1 WHERE id = ?");
				PreparedStatement activities = connection.prepareStatement("UPDATE activities SET pdefname = ? WHERE processid = ?")) {
			process.setObject(1, target[0]);
			process.setString(2, (String) target[1]);
			process.setString(3, processId);
			// Zero updated rows means no process has this id, which is reported as a failure. The
			// activity update is then skipped.
			if (process.executeUpdate() == 0) {
				return false;
			}
			activities.setString(1, (String) target[1]);
			activities.setString(2, processId);
			activities.executeUpdate();
			return true;
		}
	}
}
