/*
 * Writes audit log events into the pm_audits table through log4j's JDBC appender. It takes
 * connections from the shared data source instead of from XML driver settings, which it rejects.
 * Before each event is formatted, the appender copies it with single quotes doubled in its string
 * MDC values, message and thread name. It then renders the copy through a pattern layout; when
 * none is configured, it builds an INSERT statement chosen by the native database type.
 */
package com.valdador.pwfl.database.logging;

import com.talrarex.database.dbspecific.MicrosoftSQLServer;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.database.DataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

public class DatabaseAppender extends JDBCAppender {

	/**
	 * Static, so the SQL pattern is resolved once and shared by every instance.
	 */
	private static String patternLayoutSql;

	public DatabaseAppender() {
		super();
		errorHandler = new LoggingErrorHandler();
	}

	@Override
	protected Connection getConnection() throws SQLException {
		// Every write borrows a pooled connection, and closeConnection hands it back.
		return DataSourceFactory.getDataSource().getConnection();
	}

	@Override
	protected void closeConnection(Connection con) {
		try {
			if ((con != null) && !con.isClosed()) {
				con.close();
			}
		} catch (SQLException e) {
			// Close failures go to the error handler, so logging does not throw.
			errorHandler.error("Error closing connection", e, ErrorCode.GENERIC_FAILURE);
		}
	}

	@Override
	public void setDriver(String driverClass) {
		// Connection details come only from the data source, so setting them from XML fails at
		// configuration time.
		invalidParam("Driver");
	}

	@Override
	public void setPassword(String password) {
		invalidParam("Password");
	}

	@Override
	public void setUser(String user) {
		invalidParam("User");
	}

	@Override
	public void setURL(String url) {
		invalidParam("URL");
	}

	private void invalidParam(String property) {
		throw new IllegalArgumentException("Setting [" + property + "] property is not allowed by xml.");
	}

	@Override
	protected String getLogStatement(LoggingEvent event) {
		Layout layout = getLayout();

		// A layout configured in XML takes precedence; otherwise the database-specific INSERT
		// pattern is installed once and reused.
		if (layout == null) {
			layout = new PatternLayout(getPatternLayoutSql());
			setLayout(layout);
		}

		return layout.format(quoteEventValues(event));
	}

	/**
	 * The pattern puts values inside single-quoted SQL literals, so a user id of O'Neil becomes
	 * O''Neil and the literal stays closed. Thread name is quoted because %t prints it.
	 */
	private LoggingEvent quoteEventValues(LoggingEvent event) {
		Map<Object, Object> properties = new HashMap<>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) event.getProperties()).entrySet()) {
			Object value = entry.getValue();
			properties.put(entry.getKey(), value instanceof String ? quoteSqlLiteral((String) value) : value);
		}
		Object message = event.getMessage();
		if (message instanceof String) {
			message = quoteSqlLiteral((String) message);
		}
		return new LoggingEvent(event.getFQNOfLoggerClass(), event.getLogger(), event.getTimeStamp(),
				event.getLevel(), message, quoteSqlLiteral(event.getThreadName()),
				event.getThrowableInformation(), event.getNDC(), event.getLocationInformation(), properties);
	}

	private static String quoteSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private String getPatternLayoutSql() {
		if (patternLayoutSql == null) {
			patternLayoutSql = resolvePatternLayoutSql();
		}
		return patternLayoutSql;
	}

	private String resolvePatternLayoutSql() {
		// The SQL Server form leaves out the auditId value, giving nine values instead of ten.
		// auditSuccess is left unquoted in both forms.
		if (NativeDatabase.getImplementation() instanceof MicrosoftSQLServer) {
			return "INSERT INTO pm_audits VALUES("
					+ "'%X{userId}',"
					+ "'%X{userip}',"
					+ "'%t',"
					+ "'%X{auditType}',"
					+ "'%X{auditStarted}',"
					+ "'%X{auditStopped}',"
					+ "'%X{auditDuration}',"
					+ "%X{auditSuccess},"
					+ "'%X{auditParams}')";
		} else {
			return "INSERT INTO pm_audits VALUES("
					+ "'%X{auditId}',"
					+ "'%X{userId}',"
					+ "'%X{userip}',"
					+ "'%t',"
					+ "'%X{auditType}',"
					+ "'%X{auditStarted}',"
					+ "'%X{auditStopped}',"
					+ "'%X{auditDuration}',"
					+ "%X{auditSuccess},"
					+ "'%X{auditParams}')";
		}
	}

}
