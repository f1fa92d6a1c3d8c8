// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.plusworkflow.databasemanager;

import lombok.Builder;
import lombok.Getter;

/** Hibernate configuration files of one engine module, one per database type. */
@Getter
@Builder
public class HibernateConfigBundle {

	private final String postgresConfigPath;
	private final String oracleConfigPath;
	private final String mssqlConfigPath;
	private final String h2ConfigPath;
}
