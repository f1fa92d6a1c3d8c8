/*
 * Boots the workflow engine when the web application starts, stops it when the application stops,
 * and forwards HTTP session creation and destruction to SessionManager. Startup patches a Struts
 * class and reads the home-directory configuration. It then binds datasources and builds the Shark
 * properties through either a home-directory path or a legacy JNDI path, upgrades the system,
 * configures Shark and starts the Spring context. Finally it copies database-stored system
 * parameters into Shark's live properties and runs the startup hooks. The static embeddedDatabase
 * is set during startup only when an embedded database is started, and it is stopped during
 * shutdown.
 */
package com.talrarex.listener;

import com.google.common.base.Preconditions;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.logging.Log4jConfigurer;
import com.valdador.pwfl.core.PlusworkflowStartupHook;
import com.valdador.pwfl.database.ConnectionPoolFactory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.LockMasterDataSourceFactory;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.database.embedded.EmbeddedDatabase;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;
import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.SystemPropertyUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class PlusWorkflowListener implements ServletContextListener, HttpSessionListener {

	private static final Logger log = LoggerFactory.getLogger(PlusWorkflowListener.class);

	/**
	 * Stays empty unless getDatabaseConfig finds no connection name and starts an embedded
	 * database; contextDestroyed stops whatever it holds.
	 */
	public static Optional<EmbeddedDatabase> embeddedDatabase = Optional.empty();

	/**
	 * Kept as a field so that contextDestroyed closes the same Spring context that init created.
	 */
	private final PlusWorkflowContextLoader contextLoader = new PlusWorkflowContextLoader();

	/**
	 * The order of the steps matters: Shark is configured only after the datasources are bound and
	 * the upgrade has run, and the Spring context must exist before the database-backed
	 * parameters, hooks and queue service are used.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			// Runs first so that the patched Struts class is defined before anything else can load
			// the original.
			overwriteStrutsConfigLoad();
			ServletContext servletContext = event.getServletContext();
			GlobalParams.setServletContext(servletContext);
			Config config = Config.read(HomeDirectory.resolve(servletContext).getHomeDirectory());
			Environment.setupEnvironment(config);
			Log4jConfigurer.configure(config.getHomeDirectory());
			// An explicitly set home directory selects the home-directory setup; otherwise the
			// JNDI resource and the Shark_Conf init parameter are used.
			Properties sharkConfig = (config.getHomeDirectory().isExplicitlySet())
					? setupHomeDir(servletContext, config)
					: setupLegacy(servletContext);
			// The upgrader reads the Shark configuration statically, so it is set before the
			// upgrader is constructed and run.
			SystemUpgrader.setSharkConf(sharkConfig);
			SystemUpgrader upgrader = new SystemUpgrader();
			upgrader.upgrade();
			PlusworkflowXmlInterface.overwriteSharkXmlInterface(this.getClass());
			Shark.configure(sharkConfig);
			this.contextLoader.init(config, servletContext);
			// the logger levels saved in the database, over those of the configuration file
			Log4jConfigurer.loadSavedLoggersConfiguration();
			PlusWorkflow.configure(event.getServletContext());
			// Needs the Spring context and system-parameter finder, so it can only run after
			// contextLoader.init; it edits Shark's own Properties object in place.
			sharkConfig = overwriteSharkProperties();
			HookRegistry hr = SpringContext.getBean(HookRegistry.class);
			hr.invoke(PlusworkflowStartupHook.class).startup();
			// The queue's clean-up task is made from the scheduled task components, which a startup hook registers.
			SpringContext.getBean(ElasticQueueService.class).onSystemConfigured();
		} catch (RuntimeException e) {
			log.error("", e);
			throw e;
		} catch (Exception e) {
			log.error("", e);
			throw new RuntimeException(e);
		} catch (Error e) {
			log.error("", e);
			throw e;
		}
	}

	/**
	 * Patches Struts' FormPropertyConfig.setSize so that a size of -1 is replaced by the
	 * configured STRUTS_FORM_SIZE system parameter.
	 */
	@SneakyThrows
	private void overwriteStrutsConfigLoad() {

		ClassPool classPool = ClassPool.getDefault();
		ClassClassPath claPath = new ClassClassPath(this.getClass());
		classPool.insertClassPath(claPath);

		CtClass formPropertyConfigClass;
		formPropertyConfigClass = classPool.get("org.apache.struts.config.FormPropertyConfig");
		CtMethod setSizeMethod = formPropertyConfigClass.getDeclaredMethod("setSize");
		// $1 is the first argument of setSize, so a size of -1 is replaced by STRUTS_FORM_SIZE
		// read as a long and narrowed to int.
		setSizeMethod.insertBefore(
				"if( $1 == -1){ $1 = com.valdador.pwfl.administration.configuration.SystemProperties.getLong( com.valdador.pwfl.administration.configuration.DefinedSystemParameter.STRUTS_FORM_SIZE ).intValue(); }");
		// Defines the modified class in the class loader; Javassist can do this only while the
		// original class has not been loaded yet.
		formPropertyConfigClass.toClass();
	}

	@SneakyThrows
	private Properties setupLegacy(ServletContext servletContext) {
		// Calling get() means the legacy path needs the PlusWorkflowResource JNDI entry; without
		// it a NoSuchElementException ends startup.
		DataSource tomcatDatasource = getLegacyDataSource().get();
		logTomcatDatasourceConnectionInfo(tomcatDatasource);
		DataSourceFactory.bindDataSource(tomcatDatasource);
		XpdlDataSourceFactory.bindDataSource(tomcatDatasource);

		// A missing Shark_Conf init parameter makes the File constructor throw
		// NullPointerException.
		String sharkConfPath = servletContext.getInitParameter("Shark_Conf");
		File sharkConf = new File(sharkConfPath);
		if (!sharkConf.isAbsolute()) {
			// A relative path is taken from the web application root, so WEB-INF/Shark.conf
			// becomes the real path of /WEB-INF/Shark.conf.
			sharkConf = new File(servletContext.getRealPath("/" + sharkConfPath));
		}

		Properties sharkConfProps = PropertiesLoaderUtils.loadProperties(new FileSystemResource(sharkConf));
		overwriteSharkRootDirProp(sharkConf, sharkConfProps);
		return sharkConfProps;
	}

	/**
	 * Logs only at debug level; a field that cannot be read produces a warning and the loop moves
	 * on, so logging never stops startup.
	 */
	public static void logTomcatDatasourceConnectionInfo(DataSource dataSource) {
		for (String databaseProperty : new String[] { "driverClassName", "url", "username" }) {
			try {
				log.debug("Database {}: {}", databaseProperty, readPrivateStringProperty(dataSource, databaseProperty));
			} catch (Exception ex) {
				log.warn("Cannot read database property: {}", databaseProperty);
			}
		}
	}

	private static String readPrivateStringProperty(Object obj, String propertyName)
			throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass of the datasource is not found.
		java.lang.reflect.Field field = obj.getClass().getDeclaredField(propertyName);
		field.setAccessible(true);
		return (String) field.get(obj);
	}

	@SneakyThrows
	private Properties setupHomeDir(ServletContext servletContext, Config config) {
		// The two configuration styles exclude each other, so either legacy marker makes startup
		// fail with IllegalStateException.
		Preconditions.checkState(servletContext.getInitParameter("Shark_Conf") == null,
				"Init parameter [Shark_Conf] defined in web.xml should be removed when using home-directory based configuration");

		Preconditions.checkState(!getLegacyDataSource().isPresent(),
				"Resource [PlusWorkflowResource] defined in context.xml and web.xml should be removed when using home-directory based configuration");

		// May start an embedded database as a side effect.
		DatabaseConfig dbConfig = getDatabaseConfig(config);
		logDatabaseHomeConfigConnectionInfo(dbConfig);

		DataSource dataSource = ConnectionPoolFactory.createSystemDataSource(dbConfig);

		DataSourceFactory.bindDataSource(dataSource);
		XpdlDataSourceFactory.bindDataSource(dataSource);
		// the distributed lock master (experimental feature) keeps its lock rows through a pool of its own
		if (ExperimentalConfiguration.getExperimentalInstance().hasFeature(ExperimentalFeature.DISTRIBUTED_LOCK_MASTER)) {
			LockMasterDataSourceFactory.bindDataSource(ConnectionPoolFactory.createLockMasterDataSource(dbConfig));
		}

		// loadAllProperties merges every classpath resource with this name, forming the defaults.
		Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
		Path plusworkflowConf = config.getHomeDirectory().path("config/PlusWorkflow.conf");
		// The file in the home directory is optional; its keys override the defaults.
		if (Files.exists(plusworkflowConf)) {
			log.info("Found [config/PlusWorkflow.conf] - overwriting shark properties");
			PropertiesLoaderUtils.fillProperties(sharkConf, new FileSystemResource(plusworkflowConf.toFile()));
		}
		SharkDatabaseProperties.init(sharkConf, dbConfig);

		// Resolves ${...} placeholders against system properties, so ${java.io.tmpdir}/shark
		// becomes the temporary directory path followed by /shark. Every value must be a String or
		// the cast fails.
		sharkConf.replaceAll((key, value) -> SystemPropertyUtils.resolvePlaceholders((String) value));
		// RootDirectoryPath becomes the home config folder even when PlusWorkflow.conf itself does
		// not exist.
		overwriteSharkRootDirProp(plusworkflowConf.toFile(), sharkConf);
		return sharkConf;
	}

	private void logDatabaseHomeConfigConnectionInfo(DatabaseConfig config) {
		DatabaseConfig.Connection connection = config.connection();
		log.debug("Database driverClassName: {}", connection.getType().driverClassName());
		log.debug("Database url: {}", connection.getConnectionUrl());
		log.debug("Database username: {}", connection.getUsername());
	}

	private void overwriteSharkRootDirProp(File sharkConf, Properties sharkProperties) {
		try {
			// The canonical path resolves symbolic links and ".." segments; if that throws, the
			// absolute path is used instead.
			sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getCanonicalPath());
		} catch (Exception ex) {
			sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getAbsolutePath());
		}
	}

	private DatabaseConfig getDatabaseConfig(Config config) {
		DatabaseConfig databaseConfig = config.getDatabaseProperties().getDatabaseConfig();
		// A null connection name means an embedded database. The connection returned by start()
		// replaces the configured one.
		if (databaseConfig.connection().getName() == null) {
			EmbeddedDatabase embedded = new EmbeddedDatabase(config.getHomeDirectory());
			embeddedDatabase = Optional.of(embedded);
			return databaseConfig.withConnection(embedded.start());
		}
		return databaseConfig;
	}

	/**
	 * Only a missing name counts as absent; any other NamingException reaches the caller.
	 */
	private Optional<DataSource> getLegacyDataSource() throws NamingException {
		try {
			InitialContext initialContext = new InitialContext();
			return Optional.of((DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource"));
		} catch (NameNotFoundException e) {
			return Optional.empty();
		}
	}

	/**
	 * Stops the workflow engine, then the Spring context, then the embedded database, and shuts
	 * Log4j down last so the earlier steps can still log.
	 */
	public void contextDestroyed(ServletContextEvent event) {
		PlusWorkflow.shutdown();
		this.contextLoader.closeWebApplicationContext(event.getServletContext());
		embeddedDatabase.ifPresent(EmbeddedDatabase::stop);
		LogManager.shutdown();
	}

	public void sessionCreated(HttpSessionEvent event) {
		SessionManager.onCreate(event);
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		SessionManager.onDestroy(event);
	}

	static private class PlusWorkflowContextLoader extends ContextLoader {

		/**
		 * Set by init before initWebApplicationContext runs, because loadBeanDefinitions reads it
		 * during that call.
		 */
		Config config;

		WebApplicationContext init(Config config, ServletContext servletContext) {
			this.config = config;
			return initWebApplicationContext(servletContext);
		}

		@Override
		protected WebApplicationContext createWebApplicationContext(ServletContext sc) {
			XmlWebApplicationContext applicationContext = new XmlWebApplicationContext() {
				@Override
				protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory)
						throws BeansException, IOException {
					super.loadBeanDefinitions(beanFactory);
					// Registered after the XML definitions are loaded, so beans can inject the
					// configuration object and the HomeDirectory.
					beanFactory.registerSingleton("plusworkflowConfig", config);
					beanFactory.registerResolvableDependency(HomeDirectory.class, config.getHomeDirectory());
					// Beans whose init reads through SpringContext (TransactionWrapper) may come before its bean.
					new SpringContext().setApplicationContext(this);
				}
			};
			return applicationContext;
		}
	}

	/**
	 * Properties.replace changes only keys that Shark already has, and parameters with null values
	 * are skipped; SUPPORTED_LANGUAGES is put regardless, so it is added even when Shark lacked
	 * it.
	 */
	private Properties overwriteSharkProperties() throws Exception {
		Properties configuredProperties = getSharkProperties();
		SystemParameterFinder finder = FinderFactory.getSystemParameterFinder();
		List<Category> categories = finder.getAllCategories(new String[] { "systemParameters" });
		Object value = null;
		for (final Category category : categories) {
			for (final SystemParameter parameter : category.getSystemParameters()) {
				value = parameter.getValue();
				if (value != null) {
					configuredProperties.replace(parameter.getKey(), value.toString());
				}
			}
		}
		String supportedLanguages = SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
		configuredProperties.put(DefinedSystemParameter.SUPPORTED_LANGUAGES.getKey(), supportedLanguages);
		return configuredProperties;
	}

	/**
	 * Reads Shark's private "properties" field via reflection.
	 */
	private Properties getSharkProperties() throws NoSuchFieldException, IllegalAccessException {
		// Returns Shark's own Properties object rather than a copy made here, so changes to it
		// reach the running engine.
		Shark shark = Shark.getInstance();

		java.lang.reflect.Field properties = shark.getClass().getDeclaredField("properties");
		properties.setAccessible(true);
		return (Properties) properties.get(shark);
	}
}
