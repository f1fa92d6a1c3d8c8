/*
 * Extends the Hikari pool so that each connection request and close is recorded in a diagnostic
 * state for the calling thread, keyed by thread id. getConnection records awaiting, then success
 * or failure, and returns a ProxyConnection whose close records events before and after the real
 * close. Every event passes through onDiagnosticEvent, which creates the thread's state on demand
 * and drops it once it is empty. getThreadStatesSnapshot exposes snapshots of these states.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.enhydra.shark.state.DangerousThreadStateException;
import com.valdador.pwfl.util.Maps;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PlusWorkflowHikariDataSource extends HikariDataSource {

	/**
	 * Shared by all threads; an entry lives only while its state is non-empty.
	 */
	private final ConcurrentMap<Long, HikariConnectionThreadState> threadStates = new ConcurrentHashMap<>(60);

	public PlusWorkflowHikariDataSource(HikariConfig configuration) {
		super(configuration);
	}

	public Map<Long, HikariConnectionThreadState> getThreadStatesSnapshot() {
		return threadStates.entrySet()
				.stream()
				.map(Maps.entryV(HikariConnectionThreadState::snapshot))
				.collect(Maps.toMap((threadState1, threadState2) -> {
					// On a key clash the later creation date wins; equal dates keep the second.
					if (threadState1.getCreationDate().getTime() > threadState2.getCreationDate().getTime()) {
						return threadState1;
					}
					return threadState2;
				}));
	}

	public Connection getConnection() throws SQLException {
		// Recorded before the pool call, so a thread blocked waiting inside the pool already shows
		// as awaiting.
		onDiagnosticEvent(HikariConnectionThreadState::onAwaitingConnection);
		try {
			Connection connection = super.getConnection();
			onDiagnosticEvent(hikariConnectionThreadState -> hikariConnectionThreadState.onObtainedConnection(connection));
			// Callers get the proxy, so their close is recorded too.
			return new ProxyConnection(connection);
		} catch (Exception e) {
			onDiagnosticEvent(HikariConnectionThreadState::onObtainedConnectionException);
			throw e;
		}
	}

	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	public class ProxyConnection implements Connection {

		/**
		 * Lombok forwards every Connection method except those in
		 * ExcludedDelegateConnectionMethods to this connection.
		 */
		@Delegate(excludes = ExcludedDelegateConnectionMethods.class)
		@Getter
		private final Connection connection;

		@Override
		public void close() throws SQLException {
			// Keyed by the closing thread, which may differ from the thread that obtained the
			// connection.
			PlusWorkflowHikariDataSource.this.onDiagnosticEvent(hikariConnectionThreadState -> hikariConnectionThreadState.onAwaitingClosingConnection(connection));
			try {
				connection.close();
			} finally {
				// In finally, so the closed event is recorded even when the real close throws.
				PlusWorkflowHikariDataSource.this.onDiagnosticEvent(hikariConnectionThreadState -> hikariConnectionThreadState.onClosedConnection(connection));
			}
		}

		@Override
		public final boolean isWrapperFor(Class<?> iface) throws SQLException {
			// Checks the wrapped connection only; the proxy's own class is never matched.
			return iface.isInstance(connection) || connection instanceof Wrapper && connection.isWrapperFor(iface);
		}

		@Override
		public final <T> T unwrap(Class<T> iface) throws SQLException {
			if (iface.isInstance(connection)) {
				return (T) connection;
			} else if (connection instanceof Wrapper) {
				return connection.unwrap(iface);
			} else {
				throw new SQLException("Wrapped connection is not an instance of " + iface);
			}
		}

		@Override
		public final String toString() {
			return getClass().getSimpleName() + "@" + System.identityHashCode(this) + " wrapping " + connection;
		}

	}

	/**
	 * Methods implemented directly by {@link ProxyConnection}, excluded from delegation to the wrapped connection.
	 */
	private interface ExcludedDelegateConnectionMethods {

		// Overridden Connection API
		void close() throws SQLException;
		boolean isWrapperFor(Class<?> iface) throws SQLException;
		<T> T unwrap(Class<T> iface) throws SQLException;
		String toString();

	}

	private void onDiagnosticEvent(Consumer<HikariConnectionThreadState> threadStateConsumer) {
		long currentThreadId = Thread.currentThread().getId();
		try {
			HikariConnectionThreadState threadState = threadStates.computeIfAbsent(currentThreadId,
					key -> new HikariConnectionThreadState());
			threadStateConsumer.accept(threadState);
			if (threadState.isEmpty()) {
				threadStates.remove(currentThreadId);
			}
		} catch (DangerousThreadStateException e) {
			// Propagated, so the connection operation that raised the event fails.
			throw e;
		} catch (Exception e) {
			// Any other error drops this thread's state and logs a warning instead of failing the
			// caller.
			threadStates.remove(currentThreadId);
			log.warn("Error occurred while logging connection state", e);
		}
	}

}
