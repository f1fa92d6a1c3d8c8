/*
 * Startup and shutdown coordinator for the application. configure, called with the servlet context
 * at server start, sets the Hibernate dialect, loads the license and reconciles the trial license,
 * prepares the activity acceptance pool, starts scheduled tasks and a set of java.util.Timer
 * background jobs, then resolves the XPDL repository path and the i18n bundles. Each timer it
 * creates is recorded in the shared static timers list, so shutdown can cancel them later. Both
 * entry points are synchronized on the class, and shutdown acts only after configure has set
 * systemConfigured and only once. A failure during configure is logged and rethrown as an Error.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.email.buffer.BufferedMailSender;
import com.talrarex.enhydra.shark.ReadOnlyAwareLockMaster;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.enhydra.shark.distributed.DistributedLockMaster;
import com.talrarex.enhydra.shark.distributed.DistributedLockMasterTimerTask;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.documents.DocumentExpirationUtils;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.scheduledtask.utils.ScheduledTaskExecutionsCleanerTimer;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.config.ElasticHealthCheckTimerTask;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseTimerTask;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.exception.InvalidTrialEntitiesCount;
import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.license.trial.timer.TrialTimerTask;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.hibernate.dialect.Dialect;

/**
 * Klasa reprezentująca aplikację PlusWorkflow. Służy do zainicjowania
 * mechanizmów oraz procesów uruchamiających się przy starcie oraz zakończeniu
 * aplikacji.
 */
public abstract class PlusWorkflow {

	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(PlusWorkflow.class);

	/**
	 * Znaczniki stanu systemu (skonfigurowany, w trakcie inicjalizacji,
	 * zatrzymany).
	 */
	private static boolean systemConfigured = false;
	/**
	 * True only while the body of configure runs; the finally block clears it whether
	 * configuration succeeds or fails.
	 */
	private static boolean systemInitializing = false;
	/**
	 * Set only after every shutdown step succeeds and never reset, so later shutdown calls only
	 * log. Because systemConfigured also stays true, configure cannot run again after a shutdown.
	 */
	private static boolean systemShutdown = false;

	/**
	 * Holds every Timer created by the create methods and the one returned by the buffered mail
	 * sender. It is cancelled in shutdown or after a configure failure that happens before
	 * systemConfigured is set. The initial capacity of 5 is not a limit; the list grows as needed.
	 */
	private static final List<Timer> timers = new ArrayList<Timer>(5);

	/**
	 * Separator dziesiętny
	 */
	public static char decimalSeparator = '.';
	
	/**
	 * Base path of the web app.
	 */
	public static String basePath;

	/**
	 * Metoda odpowiedzialna za konfigurację systmemu PlusWorkflow. Metoda ta służy do
	 * sprawdzenia licencji systemu; zainicjuje pulę wątków akceptacji zadań;
	 * utworzy timery oraz odczyta ścieżki pakietów XPDL i pakiety tłumaczeń.
	 * Metoda ta wywoływana jest podczas startu serwera.
	 */
	public static final synchronized void configure(ServletContext servletContext) {

		// Since the method is synchronized, a concurrent second call waits and then finds the flag
		// already set, so it only logs.
		if (!systemConfigured) {

			logger.info("Rozpoczynam konfigurację systemu PlusWorkflow...");
			systemInitializing = true;

			// The servlet context is stored before any other step runs.
			GlobalParams.setServletContext(servletContext);

			try {
				logger.info("Ustawienie dialectu hibernate");
				Dialect dialect = HibernateUtil.getDialect();

				// The dialect is handed to NativeSqlUtils before the native database
				// implementation and the remaining steps are touched.
				NativeSqlUtils.setDialect(dialect);

				logger.info("Inicjuję natywne mechanizmy bazy danych...");
				NativeDatabase.getImplementation();

				logger.info("Wczytuję licencję systemu...");
				LicenseData licenseData = LicenseAccessor.getInstance();

				logger.info("Sprawdzam licencję trial systemu...");
				// The license read on the previous line decides which trial license rule applies.
				processTrialLicense(licenseData);

				logger.info("Konfiguruję pulę wątków akceptacji zadań");
				WfActivityManager.prepareActivityAcceptancePool();

				logger.info("Tworzę zadania zaplanowane...");
				ScheduledTasksManager.getInstance().init();

				logger.info("Tworzę timer odpowiedzialny za sprawdzanie danych licencyjnych...");
				createLicenseTimer();

				logger.info("Tworzę timer odpowiedzialny za optymalizację indeksów silnika Apache Lucene...");
				createLuceneIndexTimer();
				
				logger.info("Tworzę timer odpowiedzialny za sprawdzanie danych licencji trial...");
				createTrialTimer();

				logger.info("Tworzę timer odpowiedzialny za usuwanie starych wykonań zadań zaplanowanych...");
				createScheduledTaskExecutionsCleanerTimer();

				// The Elasticsearch health check timer exists only when the Elastic configuration
				// is enabled. Otherwise no such timer is added to the list.
				if (SpringContext.getBean(ElasticConfig.class).isEnabled()) {
					logger.info("Tworzę timer odpowiedzialny za sprawdzanie dostępności Elasticsearch...");
					createElasticHealthCheckTimer();
				}

				// Only the lock master of the experimental feature distributedLockMaster needs it;
				// the task cannot be built for any other.
				if (SharkEngineManager.getInstance().getLockMaster() instanceof ReadOnlyAwareLockMaster lockMaster
						&& lockMaster.getWrapped() instanceof DistributedLockMaster) {
					logger.info("Tworzę timer odpowiedzialny za utrzymanie blokad procesów rozproszonego lock mastera...");
					createDistributedLockMasterTimer();
				}

                Boolean activateDeadlineNotifications = SystemProperties.getBoolean(DefinedSystemParameter.ACTIVATE_DEADLINE_NOTIFICATIONS);
                // The deadline notification timer is created only when the system parameter is
                // true.
                if (activateDeadlineNotifications) {
                    logger.info("Tworzę timer odpowiedzialny za okresowe wysyłanie powiadomień...");
                    createNotificationsTimer();
                }

				logger.info(" Tworzę timer odpowiedzialny za sprawdzanie ważności dokumentów");
				createDocExpirationTimer();

				logger.info(" Uruchamiam buforowane wysyłanie wiadomości e-mail");
				startBufferedMailSender();

				// The flag is set after all timers and the mail sender have started, but before
				// task restoration, index lock removal, and XPDL and i18n setup. If one of those
				// later steps throws, the flag stays true. The catch block then leaves the timers
				// running for shutdown to cancel, and a repeated configure call only logs.
				systemConfigured = true;

				logger.info("Zmieniam zadania przetwarzane na błędne...");
				ActivityStatusManagerExtended.restoreProcessingTasks();

				// usuwanie locków na klasach dokumentów
				logger.info("Usuwam locki na klasach dokumentów...");
				IndexFiles.deleteAllLockFile();

				logger.debug("Odczytuje ścieżki wszystkich załadowanych pakietów...");
				// Sprawdzanie ścieżka do respozytorium pakietów. Jeśli nie jest
				// absolutna,
				// to jest ona dołączana do domyślnej ścieżki respozytorium.
				File xpdl = new File(XpdlPackageManager.XPDL_REPOSITORY_PATH);
				// An absolute path is kept as it is. A relative one such as "repository", with
				// RootDirectoryPath "/opt/shark", becomes "/opt/shark/repository". normalize also
				// collapses "." and ".." segments.
				if (xpdl.isAbsolute()) {
					XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH = xpdl
							.getAbsolutePath();
				} else {
					XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH = FilenameUtils.normalize(Shark
							.getInstance()
							.getProperties()
							.getProperty("RootDirectoryPath")
							+ File.separatorChar
							+ XpdlPackageManager.XPDL_REPOSITORY_PATH);
				}

		        basePath = servletContext.getRealPath("");
		        // The real path of the web app root is shared with XpdlTools and is used below to
		        // build the default bundle path.
		        XpdlTools.basePath = basePath;
		        
		        // Default value: <basePath>/bundles/xpdl
		        String pathToXpdlBundle = SystemProperties.getString(DefinedSystemParameter.PATH_TO_XPDL_BUNDLE.getKey(), basePath + "/bundles/xpdl");
				// When the parameter is not set and basePath is "/srv/app", the XPDL bundles are
				// read from "/srv/app/bundles/xpdl".
				I18Nxpdl.initialize(pathToXpdlBundle);        
		        
		        String pathToCustomBundle = SystemProperties.getString(DefinedSystemParameter.PATH_TO_CUSTOM_BUNDLE);
		        I18NCustom.initialize(pathToCustomBundle);

		        // The refresh runs only after both the XPDL and the custom bundles have been
		        // initialized.
		        AbstractI18N.refresh();
		        
			} catch (Throwable t) {
				// This falls back to printing the stack trace to stderr when no logger is
				// available.
				if (logger != null)
					logger.fatal(t.getMessage(), t);
				else
					t.printStackTrace();
				// Timers created before the configured flag cannot be reached by shutdown, so
				// they are cancelled here to let a later attempt start from scratch.
				if (!systemConfigured) {
					for (Timer timer : timers) {
						timer.cancel();
					}
					timers.clear();
				}
				// Wrapping the failure in an Error keeps ordinary Exception handlers from
				// swallowing it, and the original throwable is kept as the cause.
				throw new Error(
						"Nie udało się zainicjować systemu PlusWorkflow", t);
			} finally {
				systemInitializing = false;
			}

		} else {
			logger.info("System PlusWorkflow został już skonfigurowany lub jest w trakcie konfiguracji");
		}

	}

	/**
	 * If the main license is not fully blocked, a trial license that is still active (neither
	 * disabled nor expired) is replaced by a disabled one. If the main license is fully blocked, a
	 * valid trial is disabled only when isProcessTimeProper returns false. Every other combination
	 * leaves the trial license untouched.
	 */
	private static void processTrialLicense(LicenseData licenseData)
			throws Exception, InvalidTrialEntitiesCount {
		TrialService trialService = SpringContext.getBean(TrialService.class);
		TrialLicense trialLicense = trialService.readLicense();
		if (!licenseData.isAllBlocked()) {
			if(!trialLicense.isDisabled() && !trialLicense.isExpired()){
				trialService.createDisabledLicense();
			}
		} else {
			if (trialLicense.isValid() && !trialService.isProcessTimeProper()) {
				trialService.createDisabledLicense();
			}
		}
	}

	public static final boolean isSystemConfigured() {
		return systemConfigured;
	}

	public static final boolean isSystemInitializing() {
		return systemInitializing;
	}

	/**
	 * Metoda odpowiedzialna za zatrzymanie zadań rozpoczętych podczas
	 * inicjalizacji aplikacji jak np. pula wątków akceptacji zadań.
	 * Metoda ta wywoływana jest podczas zatrzymania serwera.
	 */
	public static final synchronized void shutdown() {
		// The order of steps is the acceptance pool first, then this class's timers, then the
		// scheduled task timers, and finally waiting for the Elasticsearch indexing queue.
		// Timer.cancel does not interrupt a task that is already running. If any step throws,
		// systemShutdown stays false, so a later call repeats every step.
		if (systemConfigured && !systemShutdown) {
			try {
				logger.info("Zatrzymuję pulę wątków akceptacji zadań...");
				WfActivityManager.terminateActivityAcceptancePool();

				logger.info("Zatrzymuję timery utworzone podczas uruchamiania systemu...");
				for (Timer timer : timers) {
					timer.cancel();
				}

				logger.info("Zatrzymuję timery zadań zaplanowanych...");
				ScheduledTasksManager.getInstance().shutdown();

				logger.info("Zatrzymuję kolejkę indeksowania Elasticsearch...");
				// This wait happens regardless of whether Elasticsearch is enabled in the
				// configuration.
				SpringContext.getBean(ElasticQueueService.class).awaitQueueTermination();

				systemShutdown = true;
			} catch (Throwable t) {
				throw new Error("Nie udało się zamknąć systemu PlusWorkflow",
						t);
			}
		} else
			logger.info("System PlusWorkflow nie jest uruchomiony");
	}

	/**
	 * Timer uruchamiany co x czas i sprawdzający ważność dokumentów.
	 */
	private static void createDocExpirationTimer() {
		// Each Timer runs its tasks on its own non-daemon thread.
		Timer docExpirationTimer = new Timer();
		timers.add(docExpirationTimer);

		// The first document check runs 3 minutes (180000 ms) after startup.
		long lProcessDeadLineDelay = 1000 * 60 * 3L;
		long lProcessDeadLinePeriod;

		Long period = SystemProperties.getLong(DefinedSystemParameter.DOCUMENT_EXPIRATION_PERIOD);
		try {
			// The parameter is in hours. For example, 6 becomes 21600000 ms between runs.
			lProcessDeadLinePeriod = TimeUnit.HOURS.toMillis(period);
		} catch (NumberFormatException e) {
			lProcessDeadLinePeriod = TimeUnit.HOURS.toMillis(5);
		}

		// Exceptions are caught inside run because an uncaught exception would end the Timer
		// thread and stop every later run.
		docExpirationTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				logger.info("Sprawdzanie ważności dokumentów!");
				DocumentExpirationUtils deu;
				try {
					deu = new DocumentExpirationUtils();
					// A new DocumentExpirationUtils is created for each run.
					deu.test();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				logger.info("Zakończono sprawdzanie ważności dokumentów");
			}
		}, lProcessDeadLineDelay, lProcessDeadLinePeriod);
	}

	/**
	 * Timer uruchomiający się raz dziennie i optymalizujący indeksy silnika
	 * Apache Lucene
	 */
	private static void createLuceneIndexTimer() {
		Timer timerIndexOptimize = new Timer();
		timers.add(timerIndexOptimize);

		// Pierwsze uruchomienie o najbliższej godzinie 2 w nocy
		long lIndexOptimizeDelay = 0L;
		// The period is 24 h in milliseconds, and at fixed rate the run stays near the same clock
		// time each day.
		long lIndexOptimizePeriod = 86400000L; // co dobę (24h)

		Calendar currenTime = Calendar.getInstance();
		int currentHour = currenTime.get(Calendar.HOUR_OF_DAY);
		int indexOptimizeHOUR = 2;
		// An index is optimized only when more than 10000 files were indexed since its last
		// optimization.
		int indexOptimizeFileAmount = 10000;

		// Minutes are ignored, so the first run lands at 2 o'clock plus the current minutes. At
		// 14:37 the delay is 3600000 * (10 + 2), twelve hours, giving 02:37. At 01:15 the delay is
		// one hour, giving 02:15. At exactly hour 2 the delay is 24 hours. The largest product,
		// 3600000 * 26, fits in an int.
		if (currentHour >= indexOptimizeHOUR) {
			lIndexOptimizeDelay = 3600000 * ((24 - currentHour) + indexOptimizeHOUR);
		} else {
			lIndexOptimizeDelay = 3600000 * (indexOptimizeHOUR - currentHour);
		}

		timerIndexOptimize.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					logger.debug("###Sprawdzanie potrzeby optymalizacji indeksow.###");
					DBManagement dbManagement = new DBManagement();
					ArrayList<DocClassTable> allDocClasses = dbManagement
							.GetAllDocClasses();

					for (int i = 0; i < allDocClasses.size(); i++) {
						// Each document class has its own database sequence, named with the class
						// id, that counts files indexed since the last optimization.
						long indexedSinceOptimization = DBManagement
								.getCurrentSequenceValue("ssequencer_indexedfiles_"
										+ allDocClasses.get(i).getId());
						if (indexedSinceOptimization > indexOptimizeFileAmount) {
							logger.debug("Optymalizacja indeksu dla klasy dokumentow o id: "
									+ String.valueOf(allDocClasses.get(i)
											.getId()));
							logger.debug("Ilosc dokumentow dodanych od ostatniej optymalizacji: "
									+ String.valueOf(indexedSinceOptimization));
							// The counter is reset before IndexFiles.optimize runs, so counting
							// starts again from zero even if the optimization itself throws.
							DBManagement
									.resetSequenceValue("ssequencer_indexedfiles_"
											+ allDocClasses.get(i).getId());
							IndexFiles.optimize(allDocClasses.get(i)
									.getDocClassIndexPath());
						} else {
							logger.debug("Indeks klasy dokumentow nie wymaga optymalizacji, id: "
									+ String.valueOf(allDocClasses.get(i)
											.getId()));
							logger.debug("Ilosc dokumentow dodanych od ostatniej optymalizacji: "
									+ String.valueOf(indexedSinceOptimization));
						}
					}
					logger.debug("###Koniec sprawdzania potrzeby optymalizacji indeksow.###");
				} catch (Exception e) {
					logger.debug("###Koniec sprawdzania potrzeby optymalizacji indeksow z BLEDEM.###");
					logger.error(e.getMessage(), e);
				}
			}
		}, lIndexOptimizeDelay, lIndexOptimizePeriod);
	}

	/**
	 * Timer wysyłający powiadomienia o upływającym terminie zadań
	 */
	private static void createNotificationsTimer() {
		Timer timerProcessDeadLine = new Timer();
		timers.add(timerProcessDeadLine);

		long lProcessDeadLineDelay = 1000 * 60 * 3L;
		// The first deadline check runs after 3 minutes, and later checks follow every 20 minutes.
		long lProcessDeadLinePeriod = 1000 * 60 * 20L;

		timerProcessDeadLine.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					Notifications notifications = new Notifications();
					// A new Notifications instance handles each run.
					notifications.processDeadline();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}, lProcessDeadLineDelay, lProcessDeadLinePeriod);
	}

	/****
	 * Timer odpowiedzialny za sprawdzanie czy dane z licencji są poprawne
	 */
	private static void createLicenseTimer() {
		Timer licenseTimer = new Timer();
		timers.add(licenseTimer);
		LicenseTimerTask licenseTimerTask = new LicenseTimerTask();
		long indexOptimizeDelay = 0L;
		// The license check runs immediately and then every 4 hours (14400000 ms). This int
		// product fits without overflow.
		long indexOptimizePeriod = 1000 * 60 * 60 * 4;
		licenseTimer.scheduleAtFixedRate(licenseTimerTask, indexOptimizeDelay,
				indexOptimizePeriod);
	}

	
	private static void createTrialTimer() {
		Timer trialTimer = new Timer();
		timers.add(trialTimer);
		TrialTimerTask trialTimerTask = new TrialTimerTask(SpringContext.getBean(TrialService.class));
		// The trial check runs immediately after startup and then every hour.
		long period = 3600000L;
		long delay = 0L;
		trialTimer.scheduleAtFixedRate(trialTimerTask, delay, period);
	}

	/**
	 * Timer sprawdzający co 10 sekund (okres budzenia czytnika kolejki indeksowania) dostępność
	 * Elasticsearch: po błędzie połączenia przywraca indeksowanie, gdy Elasticsearch znów odpowiada.
	 */
	private static void createElasticHealthCheckTimer() {
		Timer elasticHealthCheckTimer = new Timer();
		timers.add(elasticHealthCheckTimer);
		// schedule uses fixed-delay timing, so a slow check pushes the next one back instead of
		// causing catch-up runs in a burst.
		elasticHealthCheckTimer.schedule(new ElasticHealthCheckTimerTask(), 0L, TimeUnit.SECONDS.toMillis(10));
	}

	/**
	 * Timer usuwający raz na dobę wpisy wykonań zadań zaplanowanych starsze niż doba; pierwsze
	 * uruchomienie zaraz po starcie.
	 */
	private static void createScheduledTaskExecutionsCleanerTimer() {
		Timer executionsCleanerTimer = new Timer();
		timers.add(executionsCleanerTimer);
		// The period comes from the task class's own constant.
		executionsCleanerTimer.scheduleAtFixedRate(new ScheduledTaskExecutionsCleanerTimer(), 0L,
				ScheduledTaskExecutionsCleanerTimer.PERIOD_MS);
	}

	/**
	 * Timer rozproszonego lock mastera: ponawia odroczone zwolnienia blokad, przedłuża terminy
	 * blokad tego węzła, usuwa wygasłe blokady i przerywa zakleszczenia.
	 */
	private static void createDistributedLockMasterTimer() {
		Timer distributedLockMasterTimer = new Timer();
		timers.add(distributedLockMasterTimer);
		// The start delay and period both come from constants of the task class.
		distributedLockMasterTimer.scheduleAtFixedRate(new DistributedLockMasterTimerTask(),
				DistributedLockMasterTimerTask.DELAY_TO_START_MS,
				DistributedLockMasterTimerTask.PERIOD_BETWEEN_INVOCATIONS_MS);
	}

	/**
	 * Metoda uruchamiajaca timer buforowanego wysylania maili
	 */
	private static void startBufferedMailSender() {
		BufferedMailSender sender = BufferedMailSender.getInstance();
		// A timer is started and recorded only when the sender is enabled. The Timer returned by
		// start is added to the list so that shutdown cancels it with the others.
		if (sender.enabled()) {
			Timer timerMailSender = sender.start();
			timers.add(timerMailSender);
		}
	}

}
