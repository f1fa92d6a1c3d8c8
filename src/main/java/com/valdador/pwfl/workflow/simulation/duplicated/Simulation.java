/*
 * Builds and owns the single simulation environment: a Hikari pool from the simulation database
 * config, the Hibernate dialect read from it, a configured Shark engine, a Spring context loaded
 * from XML, the XPDL i18n bundle, the activity acceptance pool and the registered functions. The
 * constructor runs these steps in dependency order and, on failure, releases what it had already
 * set up. close tears everything down and deletes the simulation directory. A static INSTANCE
 * holds the live simulation, and the class-loader helpers run code with this class's loader as the
 * thread context loader.
 */
package com.valdador.pwfl.workflow.simulation.duplicated;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationConfig;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.io.FileUtils;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;
import org.springframework.web.context.support.GenericWebApplicationContext;

@Slf4j
public class Simulation implements SimulationProxy {

	/**
	 * Assigned by the constructor and read by getInstance; a second construction fails the isNull
	 * check.
	 */
	private static Simulation INSTANCE;

	@Getter
	private final SimulationConfig config;
	
	/**
	 * Called with this simulation after a successful close.
	 */
	private final Consumer<SimulationProxy> onCloseCallback;

	@Getter
	private final HikariDataSource dataSource;

	@Getter
	private final Dialect dialect;

	@Getter
	private final SimulationContext context;

	@Getter
	private final GenericWebApplicationContext applicationContext;

	/**
	 * Guards close so teardown runs at most once; it is also set when initialization fails and the
	 * pool has been closed.
	 */
	private boolean closed = false;

	static {
		SimulationUtils.assertIsInSimulation();
	}

	/**
	 * Creates new Shark {@link Simulation}.
	 *
	 * It creates a spring context for the simulation and configures Shark
	 * framework with XPDL packages.
	 *
	 * During simulation, it is using its own data source created from the
	 * simulation database config.
	 *
	 * Only one simulation can be created - it's a singleton.
	 */
	public Simulation(SimulationConfig config, Consumer<SimulationProxy> onCloseCallback) {
		SimulationUtils.assertIsInSimulation();

		// The message supplier is only evaluated when an instance is already present.
		Assert.isNull(INSTANCE,
			() -> String.format("Cannot create %s twice in shark simulation - it's a singleton",
				this.getClass().getSimpleName())
		);
		INSTANCE = this;

		this.config = config;
		this.onCloseCallback = onCloseCallback;

		// Created outside the try, so a failure building the pool propagates as it is, with
		// nothing to release.
		this.dataSource = createSharkHikariDataSource();
		// Records whether the activity acceptance pool must be terminated if a later step fails.
		boolean poolPrepared = false;
		try {
			// Opens one connection to read database metadata, so a bad database config fails here
			// before anything is bound.
			this.dialect = resolveDialect();
			DataSourceFactory.bindDataSource(dataSource);
			XpdlDataSourceFactory.bindDataSource(dataSource);

			// Shark is configured under this class's loader, and before the XPDL file names are
			// cached, because the repository folder set up by the initializer must exist first.
			doInContextClassLoader(() -> {
				SharkInitializer sharkInitializer = new SharkInitializer(this);
				sharkInitializer.initialize();
			});
			XpdlPackageManager.getInstance().getXmlInterface().resolveAndCachePackagesFileNames();

			// The context is refreshed inside the loader swap, so bean classes and the XML
			// resource resolve through the simulation's loader.
			this.applicationContext = doInContextClassLoader(() -> {
				log.info("Creating spring context for shark simulation");
				GenericWebApplicationContext applicationContext = new GenericWebApplicationContext();
				applicationContext.setClassLoader(Simulation.class.getClassLoader());
				applicationContext.setServletContext(this.config.getServletContext());
		
				XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
				xmlReader.loadBeanDefinitions(
					new ClassPathResource("shark-simulation/spring/simulation-context.xml")
				);
				applicationContext.refresh();
				log.info("Finished creating spring context for shark simulation");
				return applicationContext;
			});

			String pathToXpdlBundle = this.config.getBasePath().resolve("bundles").resolve("xpdls").toAbsolutePath().toString();
			I18Nxpdl.initialize(pathToXpdlBundle);

			WfActivityManager.prepareActivityAcceptancePool();
			poolPrepared = true;

			// Must follow refresh: the bean is looked up through SpringContext, and
			// registerFunctions needs both this field and applicationContext.
			this.context = SpringContext.getBean(SimulationContext.class);
			registerFunctions();
		} catch (Exception e) {
			// The Spring context, the activity acceptance pool and the data source are released on
			// failure, and a failure while closing carries the original error as suppressed.
			releaseContextAndPoolAfterException(poolPrepared, e);
			// If closing the pool also fails, that exception is thrown instead and the throw below
			// is never reached.
			tryCloseDataSourceAfterException(e);
			throw new SimulationException("Failed to create simulation", e);
		}
	}
	
	/**
	 * Discovers the configured annotated classes and registers their functions, creating the
	 * instances as beans of the simulation's Spring context.
	 */
	private void registerFunctions() {
		Set<String> functionsAnnotatedClassNames = config.getComponentConfig()
				.getFunctionsAnnotatedClassNames();
		SimpleComponentDiscovery discovery = new SimpleComponentDiscovery(functionsAnnotatedClassNames);
		InstanceFactory instanceFactory = new BeanInstanceFactory(applicationContext);
		FunctionRegistry functionRegistry = context.getFunctionRegistry();
		functionRegistry.registerFunctions(discovery, instanceFactory);
	}

	/**
	 * applicationContext is still null when the failure came before it was built; any failure here
	 * is attached to the original exception as suppressed rather than thrown.
	 */
	private void releaseContextAndPoolAfterException(boolean poolPrepared, Exception exception) {
		try {
			if (applicationContext != null) {
				applicationContext.close();
			}
			if (poolPrepared) {
				WfActivityManager.terminateActivityAcceptancePool();
			}
		} catch (Exception e) {
			exception.addSuppressed(e);
		}
	}

	/**
	 * On success the simulation is marked closed, so a later close does nothing; on failure the
	 * close error becomes the thrown cause, with the original attached.
	 */
	private void tryCloseDataSourceAfterException(Exception exception) {
		try {
			dataSource.close();
			this.closed = true;
		} catch (Exception e) {
			SimulationException simulationException = new SimulationException(
				"Failed to close shark simulation datasource after exception during initialization",
				e
			);
			simulationException.addSuppressed(exception);
			throw simulationException;
		}
	}

	/**
	 * Connection timeout, pool size, minimum idle and leak detection are set only when configured,
	 * leaving Hikari's defaults otherwise; init SQL and pool name are passed as they are.
	 */
	private HikariDataSource createSharkHikariDataSource() {
		SimulationDatabaseConfig databaseConfig = config.getDatabaseConfig();
		HikariConfig hikariConfig = new HikariConfig();
		hikariConfig.setDriverClassName(databaseConfig.getDriverName());
		hikariConfig.setUsername(databaseConfig.getUsername());
		hikariConfig.setPassword(databaseConfig.getPassword());
		hikariConfig.setJdbcUrl(databaseConfig.getJdbcUrl());
		if (databaseConfig.getConnectionTimeout() != null) {
			hikariConfig.setConnectionTimeout(databaseConfig.getConnectionTimeout());
		}
		if (databaseConfig.getSize() != null) {
			hikariConfig.setMaximumPoolSize(databaseConfig.getSize());
		}
		if (databaseConfig.getIdle() != null) {
			hikariConfig.setMinimumIdle(databaseConfig.getIdle());
		}
		hikariConfig.setConnectionInitSql(databaseConfig.getConnectionInitSql());
		hikariConfig.setPoolName(databaseConfig.getPoolName());
		if (databaseConfig.getLeakDetectionThreshold() != null) {
			hikariConfig.setLeakDetectionThreshold(databaseConfig.getLeakDetectionThreshold());
		}
		return new HikariDataSource(hikariConfig);
	}

	@SneakyThrows
	private Dialect resolveDialect() {
		// The connection is closed right after its metadata is read; SneakyThrows lets
		// SQLException reach the constructor's catch.
		try (Connection connection = dataSource.getConnection()) {
			return new StandardDialectResolver().resolveDialect(
				new DatabaseMetaDataDialectResolutionInfoAdapter(connection.getMetaData())
			);
		}
	}

	@Override
	public String getId() {
		return config.getId();
	}

	@Override
	public String getCreatedByUserName() {
		return config.getCreatedByUserName();
	}

	/**
	 * Closes the simulation
	 */
	@Override
	public void close() {
		// Teardown order is Spring context, activity pool, thread pool, then data source; closed
		// and the callback follow only if all four succeed.
		if (!closed) {
			try {
				this.applicationContext.close();
				WfActivityManager.terminateActivityAcceptancePool();
				ThreadPoolExecutor.shutdown();
				this.dataSource.close();
				this.closed = true;
				this.onCloseCallback.accept(this);
			} catch (Exception e) {
				throw new SimulationException("Failed to stop shark simulation", e);
			}

			try {
				// Runs only after a successful stop; a failed delete is logged, not thrown.
				FileUtils.deleteDirectory(config.getBasePath().toFile());
			} catch (IOException e) {
				log.warn("Failed to clean simulation directory", e);
			}
		}
	}

	/**
	 * Gets active simulation instance.
	 */
	public static Simulation getInstance() {
		SimulationUtils.assertIsInSimulation();
		// Null until the constructor has run.
		return INSTANCE;
	}

	/**
	 * Swaps in this class's loader for the call and restores the previous one in finally, even
	 * when the runnable throws.
	 */
	public static void doInContextClassLoader(Runnable runnable) {
		ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(Simulation.class.getClassLoader());
			runnable.run();
		} finally {
			Thread.currentThread().setContextClassLoader(previousContextClassLoader);
		}
	}

	/**
	 * Same swap as the Runnable form, returning the supplier's value.
	 */
	public static <T> T doInContextClassLoader(Supplier<T> supplier) {
		ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(Simulation.class.getClassLoader());
			return supplier.get();
		} finally {
			Thread.currentThread().setContextClassLoader(previousContextClassLoader);
		}
	}

	/**
	 * Method interceptor that applies the same loader swap around each intercepted invocation.
	 */
	public static class ThreadContextClassLoaderInterceptor implements MethodInterceptor {
		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(Simulation.class.getClassLoader());
				return invocation.proceed();
			} finally {
				Thread.currentThread().setContextClassLoader(previousContextClassLoader);
			}
		}
	}
}
