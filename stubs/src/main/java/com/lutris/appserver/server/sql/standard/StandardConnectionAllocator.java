// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql.standard;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import com.lutris.appserver.server.sql.ConnectionAllocator;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.LogicalDatabase;
import com.lutris.util.Config;
import com.lutris.util.ConfigException;

/** Opens JDBC connections from the Url/User/Password of its config and keeps released ones for reuse. */
public class StandardConnectionAllocator implements ConnectionAllocator {

	private final LogicalDatabase logicalDatabase;
	private final String url;
	private final String user;
	private final String password;
	private final int maxPoolSize;
	private final Deque<StandardDBConnection> idle = new ArrayDeque<>();
	private int activeCount;
	private int maxCount;
	private Date maxCountDate = new Date();
	private long requestCount;

	public StandardConnectionAllocator(LogicalDatabase logicalDatabase, Config conConfig) throws ConfigException {
		this.logicalDatabase = logicalDatabase;
		this.url = conConfig.getString("Url", null);
		this.user = conConfig.getString("User", null);
		this.password = conConfig.getString("Password", null);
		try {
			this.maxPoolSize = conConfig.getInt("MaxPoolSize", 30);
		} catch (com.lutris.util.KeywordValueException e) {
			throw new ConfigException(e.getMessage());
		}
		if (url == null) {
			throw new ConfigException("No Url in DatabaseManager.DB." + logicalDatabase.getName() + ".Connection section");
		}
	}

	@Override
	public synchronized DBConnection allocate() throws SQLException {
		requestCount++;
		StandardDBConnection c = idle.poll();
		while (c != null && c.getConnection().isClosed()) {
			c = idle.poll();
		}
		// This stub opens a new JDBC connection whenever no usable idle one is left, so the number
		// of active connections has no limit and MaxPoolSize only caps how many released
		// connections are kept; the Enhydra allocator instead waits for a connection to be
		// released once MaxPoolSize connections are in use.
		if (c == null) {
			c = new StandardDBConnection(this, DriverManager.getConnection(url, user, password), url, user);
		}
		activeCount++;
		if (activeCount > maxCount) {
			maxCount = activeCount;
			maxCountDate = new Date();
		}
		c.allocate();
		return c;
	}

	@Override
	public synchronized void release(DBConnection dbConnection) {
		activeCount--;
		if (!dbConnection.isClosed() && idle.size() < maxPoolSize) {
			idle.push((StandardDBConnection) dbConnection);
		} else {
			dbConnection.close();
		}
	}

	@Override
	public synchronized void drop(DBConnection dbConnection) {
		activeCount--;
		dbConnection.close();
	}

	@Override
	public synchronized void dropAllNow() {
		for (StandardDBConnection c : idle) {
			c.close();
		}
		idle.clear();
	}

	@Override
	public synchronized int getActiveCount() {
		return activeCount;
	}

	@Override
	public synchronized int getMaxCount() {
		return maxCount;
	}

	@Override
	public synchronized Date getMaxCountDate() {
		return maxCountDate;
	}

	@Override
	public synchronized void resetMaxCount() {
		maxCount = activeCount;
		maxCountDate = new Date();
	}

	@Override
	public synchronized long getRequestCount() {
		return requestCount;
	}

	@Override
	public String getDatabaseName() {
		return logicalDatabase.getName();
	}
}
