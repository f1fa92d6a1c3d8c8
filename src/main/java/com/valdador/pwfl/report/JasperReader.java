package com.valdador.pwfl.report;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.dods.SharkDataSourceConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.log4j.Logger;

public class JasperReader { 
	public static Logger log = Logger.getLogger(JasperReader.class);


	/**
	 * Connects to the system database with its settings (the database settings of the home directory).
	 * On SQLException the error is logged and null is returned, so callers must handle a null
	 * connection.
	 */
	public static Connection establishConnection() throws ClassNotFoundException {
		Connection connection = null;
		try {
			Class.forName("org.postgresql.Driver");
			DatabaseConfig.Connection database = SharkDataSourceConfig.getDatabaseConfig().connection();
			connection = DriverManager.getConnection(database.getConnectionUrl(),
					database.getUsername(), database.getPassword());
			// Autocommit is off, so any writes made on this connection are not committed here.
			connection.setAutoCommit(false);

		} catch (SQLException exception) {
			log.error(exception.getMessage(),exception);
		}
		return connection;
	}


	public JasperPrint read() throws JRException, ClassNotFoundException {
		File f = new File("C:/temp/report1.jasper");
		JasperReport r = (JasperReport) JRLoader.loadObject(f);
		Connection con = establishConnection();
		if (con == null) {
			throw new JRException("Could not establish database connection");
		}
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			// The report is filled with no parameters; the connection is closed after filling.
			return JasperFillManager.fillReport(r, map, con);
		} finally {
			try {
				con.close();
			} catch (SQLException exception) {
				log.error(exception.getMessage(), exception);
			}
		}

	}

}
