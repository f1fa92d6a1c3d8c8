/*
 * Drives one workflow activity of the Shark engine through acceptance or saving on behalf of one
 * user. The constructor checks the ids, reads the chosen ACTION_ACCEPT_BUTTON definition and
 * decides once whether acceptance runs on a shared static thread pool or in the calling thread.
 * Sequential acceptance marks the activity PROCESSING, resolves the user's assignment, and builds
 * the process context from form values, an explicit map or CHECK_ACCEPTATION rules. It then
 * applies the button's variable assignments and completes the activity; in its own transaction it
 * also fires document events before commit and sends user notifications in a separate transaction
 * afterwards. Saving merges the context in the same way but never completes the activity. Public
 * operations are synchronized on the instance, and the static pool must be prepared before any
 * concurrent acceptance.
 */
package com.talrarex.enhydra.shark;

import com.google.common.collect.Maps;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.Oracle10g;
import com.talrarex.database.notifications.Notification;
import com.talrarex.database.notifications.NotificationConfiguration;
import com.talrarex.database.variableSet.VariableSetManager;
import com.talrarex.database.variableSet.VariableSetPrimaryKey;
import com.talrarex.database.variableSet.VariableSetTable;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.enhydra.shark.transaction.WfActivityTransactionSynchronization;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.NextActivityResult;
import com.talrarex.util.ParseUtils;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.VariableWrapper;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.RewriteIdxFromActivityToDoc;
import com.talrarex.util.json.extjs.CustomUtils;
import com.talrarex.util.notifications.NotificationConfigurationResolver;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.talrarex.util.notifications.NotificationsResolver;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.core.function.FunctionContext;
import com.valdador.pwfl.glowroot.GlowrootActivityMetadata;
import com.valdador.pwfl.glowroot.GlowrootHelper;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;
import com.valdador.pwfl.workflow.activity.internal.DelegatedActivityService;
import com.valdador.pwfl.workflow.assignment.TransferType;
import com.valdador.pwfl.workflow.form.AcceptanceService;
import com.valdador.pwfl.workflow.form.exception.AcceptanceException;
import com.valdador.pwfl.workflow.form.exception.UnexpectedAcceptanceVerificationException;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfbase.InvalidQuery;
import org.enhydra.shark.api.client.wfmodel.CannotAcceptSuspended;
import org.enhydra.shark.api.client.wfmodel.CannotComplete;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.NotAssigned;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.glowroot.agent.api.Instrumentation;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Menadzer zadan w silniku Shark. Odpowiada za akceptacje, zapis i wykonywanie
 * akcji (ACTION_ACCEPT_BUTTON) w zadaniu.
 */
public class WfActivityManager {

	/**
	 * Activity extended attribute whose value, parsed with Boolean.parseBoolean, lets the activity
	 * opt out of pooled acceptance; when it is absent the activity counts as concurrent.
	 */
	public static final String ACTIVITY_EXT_ATTR_NAME_ACCEPT_CONCURRENTLY = "ACCEPT_CONCURRENTLY";
	/**
	 * Key read from the chosen button's attribute map; when present it overrides the
	 * activity-level ACCEPT_CONCURRENTLY setting.
	 */
	public static final String BUTTON_ATTR_ACCEPT_CONCURRENTLY = "acceptConcurrently";
	/**
	 * Activity extended attribute holding a button definition as newline-separated key=value
	 * lines; an activity may carry several of them, one per button.
	 */
	public static final String ACTIVITY_EXT_ATTR_NAME_ACTION_BUTTON = "ACTION_ACCEPT_BUTTON";
	/**
	 * Presence of this activity attribute forces sequential acceptance and makes the
	 * activityDelivered notification a candidate for suppression.
	 */
	public static final String ACTIVITY_EXT_ATTR_NAME_NEXT_ACTIVITY = "NEXT_ACTIVITY";
	public static final String BUTTON_ATTR_NEXT_ACTIVITY = "nextActivity";
	/**
	 * Transaction context property from which the created-activities map is copied after
	 * acceptance, so notification texts can still use it once the transaction has ended.
	 */
	public static final String CREATED_ACTIVITIES = "CREATED_ACTIVITIES";
	/**
	 * Maximum number of ';'-separated entries written to the log for one variable value; see
	 * cutVariableValuesString.
	 */
	private static int LIMIT_VARIABLE_SET_ROWS_IN_LOG = 5; 

	public static final Logger LOG = Logger.getLogger(WfActivityManager.class);
	
	/**
	 * Fixed in the constructor by checkIfAcceptanceConcurrent and never recomputed, so later
	 * changes to the button attributes do not switch the acceptance mode.
	 */
	private final boolean acceptConcurrently;
	/** Nazwa akcji przycisku, ktora jest uruchomiona i zdefiniowana w zadaniu.
	 * Moze byc rowna null - w takim przypadku oznaczanie zadania jako akceptowane */
	private final String actionName;
	/**
	 * key=value lines of the ACTION_ACCEPT_BUTTON definition matching actionName; stays empty when
	 * actionName is blank or no button matches. Must be filled before checkIfAcceptanceConcurrent
	 * runs, because that method reads it.
	 */
	private Map<String,String> actionButtonAttributes = Maps.newHashMap();
	/** Identyfikator pakietu, z ktorego pochodzi zadanie obslugiwane przez menadzer zadan */
	private final String packageId;
	/** Identyfikator zadania */
	private final String activityId;
	/** Identyfikator definicji zadania */
	private final String activityDefId;
	/** Zrodlo komunikatow tlumaczen internacjonalizacji spring */
	private final MessageSourceAccessor messageSource;	
	/** Obiekt xpdl przekazywany do tworzenia powiadomien */
	private I18Nxpdl xpdl;
	/** Flaga tryb admionistracyjny - menadzer traktuje zadania bez przypisania */
	private boolean administratorMode;
	/** Flaga pozwalajaca operowac na zadaniach, ktore nie sa przypisane do uzytkownika */
	private boolean ignoreOwnership;
	/** Zbior zmiennych procesu i ich wartosci */ 
	private Map<String, Object> processContext;
	/** Identyfiktor procesu z obslugiwanym zadaniem */
	private final String processId;
	private final String processDefId;
	/**
	 * Ensures the PROCESSING status is written at most once per manager, even though both the
	 * concurrent path and the sequential body call setStatusProcessing.
	 */
	private final AtomicBoolean processing = new AtomicBoolean();
	/** Nazwa uzytkownika wykonujacego zadanie */
	private final String userName;
	/** Obiekt formularza Form */
	private VariableListForm[] variableListForm;
	/**
	 * Passed on unchanged to the transaction synchronization when the acceptance is registered.
	 */
	private final Boolean checkForm;
		
	/**
	 * These three values are read once, when the class is loaded; the pool picks them up only when
	 * prepareActivityAcceptancePool runs.
	 */
	private static int MAXIMUM_POOL_SIZE; //Trzeba uzywac razem z systemparameter!
	private static long KEEP_ALIVE_TIME; //Trzeba uzywac razem z systemparameter!
	private static long TERMINATION_TIMEOUT; //Trzeba uzywac razem z systemparameter!
	/**
	 * Null until prepareActivityAcceptancePool is called; acceptActivityConcurrently dereferences
	 * it, which is why that method declares NullPointerException.
	 */
	private static ThreadPoolExecutor taskAcceptancePool;
	
	static {
		// Simulation uses fixed pool settings; a termination timeout of -1 makes awaitTermination
		// return at once instead of waiting.
		if(SimulationUtils.isInSimulation()){
			MAXIMUM_POOL_SIZE = 15; 
			KEEP_ALIVE_TIME = 30;
			TERMINATION_TIMEOUT = -1; 
		}else{
			MAXIMUM_POOL_SIZE = SystemProperties.getLong(DefinedSystemParameter.ACTIVITYACCEPTANCEPOOL_MAXIMUMPOOLSIZE).intValue();
			KEEP_ALIVE_TIME = SystemProperties.getLong(DefinedSystemParameter.ACTIVITYACCEPTANCEPOOL_KEEPALIVETIME).intValue();
			TERMINATION_TIMEOUT = SystemProperties.getLong(DefinedSystemParameter.ACTIVITYACCEPTANCEPOOL_TERMINATIONTIMEOUT).intValue();
		}
	}
	
	/**
	 * Builds the shared pool used by acceptActivityConcurrently. Core and maximum size are equal
	 * and the queue is an unbounded LinkedBlockingQueue, so once every thread is busy, extra
	 * submissions wait in the queue. They are not rejected until the pool has been shut down.
	 */
	public static void prepareActivityAcceptancePool() {
		taskAcceptancePool = new ThreadPoolExecutor(MAXIMUM_POOL_SIZE,
													MAXIMUM_POOL_SIZE,
													KEEP_ALIVE_TIME,
													TimeUnit.SECONDS,
													new LinkedBlockingQueue<Runnable>(),
													new WfActivityAcceptanceThreadFactory());
		// Lets even core threads end after KEEP_ALIVE_TIME seconds idle, so an unused pool holds
		// no threads.
		taskAcceptancePool.allowCoreThreadTimeOut(true);
	}
	
	/**
	 * Stops accepting new tasks and waits up to TERMINATION_TIMEOUT minutes for queued and running
	 * acceptances; the result of awaitTermination is ignored, so the method returns the same way
	 * on timeout.
	 */
	public static void terminateActivityAcceptancePool() throws InterruptedException {
		taskAcceptancePool.shutdown();
		// The timeout unit here is minutes, while the keep-alive given to the pool constructor is
		// in seconds.
		taskAcceptancePool.awaitTermination(TERMINATION_TIMEOUT, TimeUnit.MINUTES);
	}
	
	/**
	 * Sprawdza czy zadanie jest otwarte 
	 * @param activityId Identyfikator zadania
	 * @param processId Identyfikator procesu z zadaniem
	 * @param sharkAdminUserName Identyfikator uzytkownika mogacego modyfikowac zadanie
	 * @param sharkAdminPassword Haslo administratora
	 * @return zwraca true gdy zadanie jest otwarte w przecinym wypadku false
	 */
	@Deprecated(since = "4.2")
	public static boolean verifyActivity(final String activityId,
										 final String processId,
										 final String sharkAdminUserName,
										 final String sharkAdminPassword) throws Throwable {
		// The administrator credentials are ignored; only the two ids matter.
		return verifyActivity(activityId, processId);
	}

	/**
	 * Sprawdza czy zadanie jest otwarte 
	 * @param activityId Identyfikator zadania
	 * @param processId Identyfikator procesu z zadaniem
	 * @return zwraca true gdy zadanie jest otwarte w przecinym wypadku false
	 */
	@Instrumentation.TraceEntry(
		timer   = "Verifying state of activity",
		message = "Verifying state of activity [{{0}}]"
	)
	public static boolean verifyActivity(final String activityId,
										 final String processId) throws Throwable {
		
		// Empty or null ids answer false without opening a transaction.
		if (StringUtils.isEmpty(activityId) || StringUtils.isEmpty(processId)) {
			return false;
		}
		// Runs in its own template-managed transaction, so the check sees committed state
		// independent of any caller transaction.
		SharkTransactionTemplate transactionTemplate = new SharkTransactionTemplate();
		return transactionTemplate.execute(new SharkTransactionCallback<Boolean>() {
			@Override
			public Boolean doInSharkTransaction(SharkTransaction transaction,
												TransactionStatus status) throws Exception {
				WfActivity wfActivity = SharkUtils.getExecutionAdministration()
												  .getActivity(transaction,
															   processId,
															   activityId);
				String state = wfActivity.state(transaction);
				// Shark states are dotted paths: "open.running" or "open.not_running.suspended"
				// give true, while "closed.completed" or a null state give false.
				return ((state != null)  && (state.startsWith("open")));
			}
		});
	}

	/**
	 * Credentials are dropped; checkForm is fixed to false and the given map becomes the explicit
	 * process context.
	 */
	@Deprecated(since = "4.2")
	public WfActivityManager(Map<String, Object> processContext,
			String activityId,
			String processId,
			String sharkAdminUserName,
			String sharkAdminPassword,
			String userName,
			String actionName) throws Exception {
		// Delegates to the six-argument constructor taking a context map, which in turn runs the
		// full initialisation in the five-argument constructor.
		this(activityId, processId, userName, actionName, Boolean.valueOf(false), processContext);
	}
	
	/**
	 * Credentials are dropped; behaves like the four-argument constructor.
	 */
	@Deprecated(since = "4.2")
	public WfActivityManager(String activityId,
						     String processId,
						     String sharkAdminUserName,
						     String sharkAdminPassword,
						     String userName,
						     String actionName) throws Exception {
		this(activityId, processId, userName, actionName);
	}
	
	@Deprecated(since = "4.2")
	public WfActivityManager( VariableListForm[] variableListForm,
							  String activityId,
							  String processId,
							  String sharkAdminUserName,
							  String sharkAdminPassword,
							  String userName,
							  String actionName,
							  Boolean checkForm) throws Exception {
		this(activityId, processId, userName, actionName, checkForm, variableListForm);
	}

	/**
	 * Same as the five-argument constructor with checkForm false and no form or context map, so
	 * acceptance falls back to CHECK_ACCEPTATION rules.
	 */
	public WfActivityManager(String activityId,
						     String processId,
						     String userName,
						     String actionName) throws Exception {
		this(activityId, processId, userName, actionName, Boolean.valueOf(false));
	}
	
	/**
	 * Sets the explicit context after full initialisation; doAcceptActivitySequentially and
	 * saveActivity copy this map into the process context when no form is given.
	 */
	public WfActivityManager(String activityId,
			 				 String processId,
			 				 String userName,
			 				 String actionName,
			 				 Boolean checkForm,
			 				 Map<String, Object> processContext) throws Exception {
		this(activityId, processId, userName, actionName, checkForm);
		this.processContext = processContext;
	}
	
	public WfActivityManager( String activityId,
							  String processId,
							  String userName,
							  String actionName,
							  Boolean checkForm,
							  VariableListForm[] variableListForm) throws Exception {
		this(activityId, processId, userName, actionName, checkForm);
		this.variableListForm = variableListForm;
	}
	
	/**
	 * Each step here queries the engine in its own short transaction, so building a manager
	 * already costs several database round trips.
	 */
	public WfActivityManager( String activityId,
							  String processId,
							  String userName,
							  String actionName,
							  Boolean checkForm) throws Exception {
		this.logInitialization(processId, activityId, userName, actionName);
		// Throws NullPointerException for a missing id or user before any engine lookup is made.
		this.verifyParameters(processId, activityId, userName);
		// Button attributes must be resolved before the concurrency check on the next statement,
		// because that check reads actionButtonAttributes.
		if (StringUtils.isNotBlank(actionName)) {
			actionButtonAttributes = this.resolveActionButtonAttributes(actionName, processId, activityId);
		}
		// The check runs before the id fields are assigned, so it receives the ids as arguments
		// rather than reading fields.
		acceptConcurrently = this.checkIfAcceptanceConcurrent(processId, activityId);
		this.activityId = activityId;
		this.processId = processId;
		// Package, process definition and activity definition ids feed the tracing annotations'
		// transaction names and FunctionContext.activate during acceptance.
		GlowrootActivityMetadata activityMetadata = GlowrootHelper.getInstance().getActivityMetadata(processId, activityId);
		this.packageId = activityMetadata.getPackageId();
		this.processDefId = activityMetadata.getProcessDefId();
		this.activityDefId = activityMetadata.getActivityDefId();
		this.userName = userName;
		this.actionName = actionName;
		this.ignoreOwnership = false;
		this.administratorMode = false;
		this.checkForm = checkForm;
		// A fresh manager always starts with ownership checks and administrator mode off; callers
		// change them through the setters.
		this.messageSource = MessageHelper.getInstance().getMessageSourceAccessor();
	}
	
	/**
	 * Finds the ACTION_ACCEPT_BUTTON definition whose lines contain actionName as a value,
	 * ignoring case, and returns all its key=value lines. For the value
	 * "name=Approve\nacceptConcurrently=false" and action "approve" the result is {name=Approve,
	 * acceptConcurrently=false}. Buttons that do not match are discarded, and the search stops at
	 * the first match; with no match the map is empty.
	 */
	private Map<String, String> resolveActionButtonAttributes(final String actionName, final String processId, final String activityId) throws Exception {
		SharkTransactionTemplate transactionTemplate = new SharkTransactionTemplate();
		return transactionTemplate.execute(new SharkTransactionCallback<Map<String, String>>() {
			@Override
			public Map<String, String> doInSharkTransaction(SharkTransaction transaction,
					TransactionStatus status) throws Exception {
				// Reads the runtime extended attributes of this activity as name/value pairs;
				// index 0 is the name and index 1 is the raw value.
				String[][] extAttrNameValuePairs = Shark.getInstance().getAdminInterface().getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(transaction, processId, activityId);
				Map<String, String> attributes = Maps.newHashMap();
				boolean correctActionButton = false;
				for (int i = 0; i < extAttrNameValuePairs.length; i++) {
					String attributeName = extAttrNameValuePairs[i][0];
					if(ACTIVITY_EXT_ATTR_NAME_ACTION_BUTTON.equalsIgnoreCase(attributeName)) {
						String attributeValues = extAttrNameValuePairs[i][1];
						// Splits on CRLF or any single line terminator, including Unicode line and
						// paragraph separators, so definitions written on any platform parse the
						// same way.
						String[] sExtAttrValueLines = attributeValues.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
						for(int j = 0; j < sExtAttrValueLines.length; j++) {
							// The limit 2 keeps any further '=' inside the value; a line without
							// '=' yields a one-element array and is skipped.
							String[] line = sExtAttrValueLines[j].split("=",2);
							if (line.length < 2) {
								continue;
							}
				    		// Any line's value may select the button, not just a particular key;
				    		// entries are added whether or not they matched.
				    		if(StringUtils.equalsIgnoreCase(actionName, line[1])) {
				    			correctActionButton = true;
				    		}
							attributes.put(line[0], line[1]);
						}
						// A non-matching button's lines are dropped so they cannot mix with a
						// later button's lines.
						if(!correctActionButton) {
							attributes.clear();
						}
		    		}
					// Once a match is found, later ACTION_ACCEPT_BUTTON attributes are not
					// examined.
					if(correctActionButton) {
						break;
					}
		    	}
				return attributes;
			}
		});
	}
	
	/**
	 * Akceptuje zadanie wspolbieznie (w puli WfActivityAcceptanceTask) lub sekwencyjnie,
	 * zaleznie od konfiguracji zadania.
	 */
	public synchronized void acceptActivity() throws AcceptanceException, Throwable {
		// Chooses the mode fixed at construction; the concurrent branch returns as soon as the
		// task is queued, so its failures surface only inside the task.
		if (true == acceptConcurrently) {
			this.acceptActivityConcurrently();
		} else {
			this.acceptActivitySequentially();
		}
	}

	/**
	 * Dodaje zadanie do puli w WfActivityAcceptanceTask
	 */
	public synchronized void acceptActivityConcurrently() throws RejectedExecutionException, NullPointerException, SecurityException {
		LOG.debug("setStatusProcessing");
		// The PROCESSING status is written in the caller's thread before queuing, so the activity
		// shows as processing while it waits for a pool thread.
		this.setStatusProcessing(new Date());
		LOG.debug("taskAcceptancePool.submit");
		// The locale is captured now because the task runs on a pool thread that does not share
		// the caller's LocaleContextHolder setting; the manager itself is handed to the task.
		taskAcceptancePool.submit(new WfActivityAcceptanceTask(this, LocaleContextHolder.getLocale()));
	}

	/** Aktywuje obsluge naglowka transakcji tracingu */
	@Instrumentation.TraceEntry(
		timer   = "Accepting activity",
		message = "Accepting activity [{{this.activityId}}] by user [{{this.userName}}]"
	)
	public synchronized void acceptActivitySequentially() throws AcceptanceException, Throwable {
		tracedAcceptActivitySequentially();
	}

	/** Aktywuje obsluge tracingowa transakcji i akceptuje zadanie w nowej transakcji.
	 */
	@Instrumentation.Transaction(
		timer            = "Accepting activity",
		transactionType  = "Activity accept",
		transactionName  = "Accepting activity [{{this.packageId}}].[{{this.processDefId}}].[{{this.activityDefId}}]",
		alreadyInTransactionBehavior = Instrumentation.AlreadyInTransactionBehavior.CAPTURE_NEW_TRANSACTION,
		traceHeadline    = "Accepting activity [{{this.activityId}}] by user [{{this.userName}}]"
	)
	private synchronized void tracedAcceptActivitySequentially() throws AcceptanceException, Throwable {
		// Built before the transaction so that both the failure path and the later notifications
		// can address the same user.
		NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER, userName);
		MultiValueMap<String, String> createdActivities = new LinkedMultiValueMap<String, String>();

		InternalSharkTransactionManager mgr = SharkTransactionInternalUtils.getInternalSharkTransactionManager();
		TransactionStatus txStatus = null;
		ExtendedSharkTransaction sharkTransaction = null;
		try {
			// Begins a programmatic transaction; every exit below ends it with exactly one commit
			// or rollback attempt.
			txStatus = mgr.getTransaction(new DefaultTransactionDefinition());
			sharkTransaction = mgr.getSharkTransaction();

			try {
				// A closed activity becomes an AcceptanceException, which the next catch rewraps
				// with a general message, so callers always see the wrapped form.
				if (!WfActivityManager.verifyActivity(activityId, processId)){
					throw new AcceptanceException("Zadanie [" + activityId + "] nie może zostać zaakceptowanie ponieważ nie jest otwarte.");
				}
			} catch (AcceptanceException e) {
				throw new AcceptanceException("Wystąpił błąd podczas weryfikowania poprawności zadania", e);
			} catch (Throwable t) {
				// On an unexpected verification error the acceptance is still registered with this
				// transaction's synchronization before the failure is thrown.
				getSynchronization(sharkTransaction).registerActivityAcceptance(processId, activityId, userName, new Date(), checkForm);
				throw new UnexpectedAcceptanceVerificationException("Wystąpił nieoczekiwany błąd podczas weryfikowania poprawności zadania", t);
			}
		
			// Performs the full acceptance inside the open transaction; any exception from here is
			// handled by the catch blocks below.
			internalAcceptActivitySequentially(sharkTransaction);
			
			// Copied out before commit because the context property is unavailable once the
			// transaction is finished, and notifications use it afterwards.
			@SuppressWarnings("unchecked")
			MultiValueMap<String, String> acts = (MultiValueMap<String, String>) sharkTransaction.getContextProperty(CREATED_ACTIVITIES);
			if (acts != null) {
				createdActivities.putAll(acts);
			}
			// Document event handlers run before commit, so their writes commit or roll back
			// together with the acceptance.
			this.fireEvents(sharkTransaction);
			// Notifications are sent only after a successful commit; a failed acceptance never
			// reaches the notification block below.
			mgr.commit(txStatus);
			
		} catch (AcceptanceException exception) {
			try {
				// Cache flush and rollback are each guarded separately, so a failure in one is
				// logged and cannot hide the original exception rethrown below.
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				mgr.rollback(txStatus);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			throw exception;
		} catch (Throwable throwable) {
			LOG.error("Wystąpił wyjątek podczas akceptacji zadania, po wycofaniu zmian wyrzucam dalej.", throwable);
			// Outside simulation the activity is reindexed asynchronously, so the index stops
			// showing the PROCESSING status set during the failed attempt.
			if (!SimulationUtils.isInSimulation()) {
				ActivityIndexingWrapper.get().indexAsync(processId, activityId, true);
			}
			try {
				// The failure reason is registered and the user gets a failure notification;
				// errors here are only logged so rollback still happens.
				getSynchronization(sharkTransaction).registerActivityAcceptanceFailReason(processId, activityId, throwable);
				Notification notif = new Notification();
				notif.setFailure(true);
				notif.setMessage(this.messageSource.getMessage("Akceptacja_przed_chwila_zakonczonego_przez_Ciebie_zadania_<b>nie_powiodla_sie<_b>"));
				notif.setSender("System");
				NotificationManager.add(notif, receiver);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			try {
				mgr.rollback(txStatus);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
			// Rethrows the original throwable after cleanup, so callers see the real cause and not
			// a wrapper.
			throw throwable;
		}
		
		// poza transakcja akceptacji
		SharkTransactionTemplate transactionTemplate = new SharkTransactionTemplate();
		transactionTemplate.execute(new SharkTransactionCallbackWithoutResult() {
			@Override
			public void doInSharkTransactionWithoutResult(SharkTransaction tx,
					TransactionStatus status) {
				try {
					WfProcess wfProcess = SharkFunctions.getWfProcess(tx, processId);
					String state = wfProcess.state(tx);
					String procDefIf = SharkFunctions.getProcessDefId(tx, processId);
					NotificationConfiguration conf = NotificationConfigurationResolver.getConfiguration(procDefIf, LocaleContextHolder.getLocale().getLanguage());
					NotificationsResolver nr = new NotificationsResolver(conf, procDefIf);

					// Notifications are produced only when the process definition's notification
					// configuration enables them.
					if (nr.resolve()) {
						// A process that finished with this acceptance gets a processEnd message;
						// an empty resolved text means nothing is sent.
						if (state.equals("closed.completed")) {
							Notification notif = new Notification();
							notif.setSender("System");
							NotificationConfigurationResolver resolver = new NotificationConfigurationResolver(processId, activityId, "processEnd", messageSource, xpdl, createdActivities);
							String messageString = resolver.getString(tx);
							if (!messageString.equals("")) {
								notif.setMessage(messageString);
								NotificationManager.add(notif,receiver);
							}
						}
						// A still-running process gets activityEnd and, unless suppressed,
						// activityDelivered; states other than these two produce no notification.
						if (state.equals("open.running")) {
							Notification notif = new Notification();
							notif.setSender("System");
							NotificationConfigurationResolver resolver = new NotificationConfigurationResolver(processId, activityId, "activityEnd", messageSource, xpdl, createdActivities);
							String messageString = resolver.getString(tx);
							if (!messageString.equals("")) {
								notif.setMessage(messageString);
								NotificationManager.add(notif,receiver);
							}
							notif = new Notification();
							notif.setSender("System");
							resolver = new NotificationConfigurationResolver(processId, activityId, "activityDelivered", messageSource, xpdl, createdActivities);
							messageString = resolver.getString(tx);
							if (!messageString.equals("")) {
								// activityDelivered is skipped when the user is immediately given
								// the next activity, see verifyActivityDeliveredNofifDeactivation.
								if( !verifyActivityDeliveredNofifDeactivation(tx, Shark.getInstance().getAdminInterface()) ) {
									notif.setMessage(messageString);
									NotificationManager.add(notif,receiver);
								}
							}
						}
					}
				} catch (Exception e) {
					LOG.error("Wystąpił błąd podczas tworzenia powiadomienia", e);
				}
			}
		});
	}
	
	/**
	 * Aktywuje obsluge naglowka transakcji tracingu dla akceptacji w przekazanej transakcji
	 */
	@Instrumentation.TraceEntry(
		timer   = "outer tx Accepting activity",
		message = "outer tx Accepting activity [{{this.activityId}}] by user [{{this.userName}}]"
	)
	public synchronized void acceptActivitySequentially(final SharkTransaction transaction) throws AcceptanceException, Exception {
		// Accepts inside a transaction owned by the caller: no commit, rollback, document events
		// or notifications happen here, so the caller must handle them.
		tracedAcceptActivitySequentially(transaction);
	}

	/** Aktywuje obsluge tracingowa transakcji dla akceptacji w przekazanej transakcji.
	 */
	@Instrumentation.Transaction(
		timer   = "outer tx Accepting activity",
		transactionType  = "Activity accept",
		transactionName  = "outer tx Accepting activity [{{this.packageId}}].[{{this.processDefId}}].[{{this.activityDefId}}]",
		alreadyInTransactionBehavior = Instrumentation.AlreadyInTransactionBehavior.CAPTURE_NEW_TRANSACTION,
		traceHeadline    = "outer tx Accepting activity [{{this.activityId}}] by user [{{this.userName}}]"
	)
	private synchronized void tracedAcceptActivitySequentially(final SharkTransaction transaction) throws AcceptanceException, Exception {
		// Shares the core logic with the self-managed path; only the tracing labels differ.
		internalAcceptActivitySequentially(transaction);
	}

	private synchronized void internalAcceptActivitySequentially(final SharkTransaction transaction) throws AcceptanceException, Exception {
		// A blank action name is reported to AcceptanceContext as null, while the actionName field
		// itself keeps the blank value.
		String actionId = StringUtils.isBlank(this.actionName) ? null : this.actionName;
		AcceptanceContext.activate(processId, activityId, actionId);
		FunctionContext.activate(packageId, processDefId, processId, activityDefId, activityId);
		try {
			doAcceptActivitySequentially(transaction);
		} finally {
			// Both contexts are cleared in finally so a failed acceptance does not leave them
			// active for the next call.
			AcceptanceContext.deactivate();
			FunctionContext.deactivate();
		}
	}

	/**
	 * Fixed order: mark processing and register, verify the button choice, resolve and force the
	 * activity open, merge the context, apply button actions, complete, and drop variable set
	 * values. Each step relies on the ones before it.
	 */
	private synchronized void doAcceptActivitySequentially(SharkTransaction transaction) throws Exception {
		ExtendedSharkTransaction sharkTransaction = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction);
		Date methodStartDate = new Date();
		// No-op on the concurrent path, since acceptActivityConcurrently already set the
		// processing flag.
		this.setStatusProcessing(methodStartDate);
		// Registers the acceptance with this transaction's synchronization, creating and attaching
		// that object on first use.
		getSynchronization(sharkTransaction).registerActivityAcceptance(processId, activityId, userName, methodStartDate, checkForm);

		AdminInterface adminInterface = Shark.getInstance().getAdminInterface();
		String[][] extAttrNameValuePairs = adminInterface.getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(sharkTransaction, processId, activityId);
		// Must run before executeActionButton, which calls compareToIgnoreCase on actionName and
		// needs it non-null whenever a button is defined.
		this.verifyAcceptButtonAction(extAttrNameValuePairs);
		
		WfActivity wfActivity = this.getWfActivity(sharkTransaction, adminInterface);
		// Any open state other than running is switched to "open.running", since complete is
		// called on it afterwards.
		this.verifyActivityStatus(sharkTransaction, wfActivity);
		
		Map<String, Object> processContextMap = wfActivity.container(sharkTransaction).process_context(sharkTransaction);

		// Context sources are exclusive and checked in order: form values first, then the explicit
		// map, and only without both the activity's CHECK_ACCEPTATION rules.
		if (this.variableListForm != null) {
			this.fillProcessContext(sharkTransaction, wfActivity, processContextMap);
		} else if (null != processContext) {
			processContextMap.putAll(processContext);
		} else {
			// Sprawdzamy akceptacje CHECK_ACCEPTATION zdefiniowane w zadaniu
			this.fillProcessContextForManyAcceptation(sharkTransaction, wfActivity, processContextMap); 
		}
		
		// Button actions run after the context merge, so their assignments override form values
		// for the same variables.
		this.executeActionButton(sharkTransaction, wfActivity, extAttrNameValuePairs, processContextMap);

		// Writes the merged context as the activity result and completes it, which lets the engine
		// move the process on.
		this.executeAcceptance(sharkTransaction, wfActivity, processContextMap);
		
		// Removes the variable set rows stored for this activity once they have been taken into
		// the context.
		VariableSetManager.deleteVariableSetValues(processId, activityId, null);
		
		Date methodEndDate = new Date();
		LOG.info("Całkowita akceptacja zadania: {" + activityId +"} trwała [ms]: " + (methodEndDate.getTime() - methodStartDate.getTime()));
	}

	/**
	 * Pobiera z transakcji obiekt synchronizacji WfActivityTransactionSynchronization, a gdy go nie ma - tworzy go i rejestruje w transakcji
	 */
	private WfActivityTransactionSynchronization getSynchronization(ExtendedSharkTransaction transaction) {
		// One synchronization per transaction, stored under this key; repeated calls within the
		// same transaction return the same instance.
		final String syncProperty = "wfActivityTransactionSynchronization";
		WfActivityTransactionSynchronization synchronization = (WfActivityTransactionSynchronization) transaction.getContextProperty(syncProperty);
		if (synchronization == null) {
			synchronization = new WfActivityTransactionSynchronization();
			// Stored as a context property for lookup and also registered as a transaction
			// synchronization so it receives the transaction's lifecycle callbacks.
			transaction.addContextProperty(syncProperty, synchronization);
			transaction.addTransactionSynchronization(synchronization);
		}
		return synchronization;
	}

	/**
	 * Zwraca nazwę akcji
	 */
	public String getActionName(){
		return actionName;
	}
	
	/**
	 * Zwraca identyfikator zadania 
	 */
	public String getActivityId() {
		return activityId;
	}

	/**
	 * Zwraca niemodyfikowalna mape kontekstu procesu
	 */
	public Map<String, Object> getProcessContext() {
		// Collections.unmodifiableMap throws NullPointerException for a null map, so this needs a
		// manager built with an explicit context.
		return Collections.unmodifiableMap(this.processContext);
	}
	
	/**
	 * Zwraca identyfikator procesu
	 */
	public String getProcessId() {
		return processId;
	}
	
	/**
	 * Zwraca pusty ciag znakow
	 */
	@Deprecated(since = "4.2")
	public String getSharkAdminPassword() {
		return "";
	}
	
	/**
	 * Zwraca nazwę domyslnego administratora 
	 */
	@Deprecated(since = "4.2")
	public String getSharkAdminUserName() {
		// Reads the engine's configured default administrator name on every call.
		return Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME");
	}
	
	/**
	 * Zwraca nazwę użytkownika
	 */
	public String getUserName() {
		return userName;
	}
	
	public VariableListForm[] getVariableListForm() {
		return variableListForm;
	}
	
	public boolean isAcceptConcurrently() {
		return acceptConcurrently;
	}
	
	/**
	 * Sprawdza czy menadzer jest w trybie administracyjnym - zakladamy brak przypisania do zadnego uzytkownika
	 * @return Zwraca true gdy jest w trybie administracyjnym wpp false
	 */
	public boolean isAdministratorMode() {
		return administratorMode;
	}
	
	/**
	 * Sprawdza czy kontrola wlasnosci zadania jest wylaczona
	 * @return Zwraca true gdy kontrola jest wylaczona
	 */
	public boolean isIgnoreOwnership() {
		return ignoreOwnership;
	}
	
	/**
	 * Zapisuje zadanie w nowej transakcji
	 */
	public synchronized void saveActivity() throws Throwable {
		// Saves in a new template-managed transaction; on any failure the template rolls back and
		// the error is logged and rethrown unchanged.
		SharkTransactionTemplate transactionTemplate = new SharkTransactionTemplate();
		try {
			transactionTemplate.execute(new SharkTransactionCallbackWithoutResult() {
				@Override
				public void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception {
					saveActivity(transaction);
				}
			});
		} catch (Throwable t) {
			LOG.error("Wystąpił wyjątek podczas zapisywania zadania, po wycofaniu zmian wyrzucam dalej.", t);
			throw t;
		}
	}
	
	/**
	 * Zapisuje zadanie w transakacji
	 * @param sharkTransaction
	 * @throws BaseException
	 * @throws ConnectFailed
	 * @throws NotConnected
	 * @throws NotAssigned
	 * @throws HibernateException
	 * @throws InvalidData
	 * @throws UpdateNotAllowed
	 * @throws CannotAcceptSuspended
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	@Instrumentation.Transaction(
		timer            = "Saving activity",
		transactionType  = "Activity save",
		transactionName  = "Saving activity [{{this.packageId}}].[{{this.processDefId}}].[{{this.activityDefId}}]",
		alreadyInTransactionBehavior = Instrumentation.AlreadyInTransactionBehavior.CAPTURE_NEW_TRANSACTION,
		traceHeadline    = "Saving activity [{{this.activityId}}] by user [{{this.userName}}]"
	)
	public synchronized void saveActivity(SharkTransaction sharkTransaction) throws BaseException, ConnectFailed, NotConnected,
			NotAssigned, HibernateException, InvalidData, UpdateNotAllowed, CannotAcceptSuspended, UnsupportedEncodingException, IOException {
		// The same ownership and state checks as for acceptance apply, including taking the
		// assignment in administrator or ignore-ownership mode.
		WfActivity wfActivity = this.getWfActivity(sharkTransaction, Shark.getInstance().getAdminInterface());
		WfProcess wfProcess = wfActivity.container(sharkTransaction);
		Map<String, Object> processContextMap = wfProcess.process_context(sharkTransaction);
		if (this.variableListForm != null) {
			fillProcessContext(sharkTransaction, wfActivity, processContextMap);
		} else if (null != processContext) {
			processContextMap.putAll(processContext);
		}

		// Unlike acceptance there is no CHECK_ACCEPTATION fallback, no button action and no
		// completion; the activity stays in its current state.
		this.executeSave(sharkTransaction, wfActivity, wfProcess, processContextMap);

		VariableSetManager.deleteVariableSetValues(processId, activityId, null);
		// Document events fire inside the given transaction, but no notifications are sent for a
		// save.
		this.fireEvents(sharkTransaction);
	}
	
	/**
	 * Ustawia flage trybu administratora
	 * @param administratorMode
	 */
	public void setAdministratorMode(boolean administratorMode) {
		this.administratorMode = administratorMode;
	}

	/**
	 * Ustawia flage wlasnosci
	 * @param ignoreOwnership
	 */
	public void setIgnoreOwnership(boolean ignoreOwnership) {
		this.ignoreOwnership = ignoreOwnership;
	}
	
	/**
	 * Precedence: a button that names a next activity forces false; else the button's
	 * acceptConcurrently value decides. Otherwise the activity's ACCEPT_CONCURRENTLY (true when
	 * absent) decides, combined with the absence of NEXT_ACTIVITY. With no attributes at all the
	 * result is true.
	 */
	private boolean checkIfAcceptanceConcurrent(final String processId, final String activityId) throws ConnectFailed, Exception {
		SharkTransactionTemplate transactionTemplate = new SharkTransactionTemplate();
		return transactionTemplate.execute(new SharkTransactionCallback<Boolean>() {
			@Override
			public Boolean doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
				// A next activity is handed to the user right away, which needs the acceptance to
				// have finished in this thread, so it is never pooled.
				if(buttonHasNextActivity()) {
					return false;
				}
				
				// Boolean.parseBoolean treats any text other than "true", ignoring case, as false,
				// so "yes" disables concurrency.
				String acceptConcurrentlyForButton = actionButtonAttributes.get(BUTTON_ATTR_ACCEPT_CONCURRENTLY);
				if(acceptConcurrentlyForButton != null) {
					return Boolean.parseBoolean(acceptConcurrentlyForButton);
				}
				
				Activity activity = SharkFunctions.getActivityDefinition(transaction, processId, activityId);
				ExtendedAttributes extendedAttributes = activity.getExtendedAttributes();

				ExtendedAttribute acceptConcurrentlyEa = extendedAttributes.getFirstExtendedAttributeForName(ACTIVITY_EXT_ATTR_NAME_ACCEPT_CONCURRENTLY);
				// A missing attribute means concurrent; a present one is parsed, so "TRUE" keeps
				// concurrency and an empty value disables it.
				boolean acceptConcurrentlyTemp1 = acceptConcurrentlyEa == null || Boolean.parseBoolean(acceptConcurrentlyEa.getVValue());

				ExtendedAttribute nextActivityEa = extendedAttributes.getFirstExtendedAttributeForName(ACTIVITY_EXT_ATTR_NAME_NEXT_ACTIVITY);
				// Any NEXT_ACTIVITY attribute, whatever its value, forces sequential acceptance at
				// the activity level.
				boolean acceptConcurrentlyTemp2 = nextActivityEa == null;

				return acceptConcurrentlyTemp1 && acceptConcurrentlyTemp2;
			}
		});
	}

	/**
	 * Any nextActivity value other than "false" (case ignored) counts, including an empty string.
	 */
	private boolean buttonHasNextActivity() {
		String nextActivityForButton = actionButtonAttributes.get(BUTTON_ATTR_NEXT_ACTIVITY);
		return nextActivityForButton != null && !nextActivityForButton.equalsIgnoreCase("false");
	}

	/**
	 * Stores the merged context as the result and completes the activity, logging only the time
	 * spent in complete.
	 */
	private void executeAcceptance(SharkTransaction sharkTransaction, WfActivity wfActivity, Map<String, Object> processContextMap) throws BaseException, InvalidData, CannotComplete {
		// The result must be set before complete so that the engine sees the final variable values
		// when it moves the process on.
		wfActivity.set_result(sharkTransaction, processContextMap);

		Date activityCompleteStartDate = new Date();
		wfActivity.complete(sharkTransaction);
		Date activityCompleteEndDate = new Date();
		LOG.info("Akceptacja zadania: {" + activityId +"} trwała [ms]: " + (activityCompleteEndDate.getTime() - activityCompleteStartDate.getTime()));
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void executeActionButton(SharkTransaction transaction, WfActivity wfActivity, String[][] extAttrNameValuePairs, Map<String, Object> processContextMap ) throws NumberFormatException, AcceptanceException, BaseException {
		// The process definition is loaded so assignments can use each target variable's DataField
		// for type conversion.
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(transaction, wfActivity.container(transaction));
	    WorkflowProcess wp = pack.getWorkflowProcess(SharkFunctions.getProcessDefId(transaction, processId));
		
	    for (int i = 0; i < extAttrNameValuePairs.length; i++) {
	    	LOG.info("Nazwa atrybutu rozszerzonego: " +  extAttrNameValuePairs[i][0]);
	    	// Only ACTION_ACCEPT_BUTTON attributes are considered; the first one whose first line
	    	// selects actionName is executed and the method then returns.
	    	if( extAttrNameValuePairs[i][0].compareToIgnoreCase(ACTIVITY_EXT_ATTR_NAME_ACTION_BUTTON) == 0) {
	    		String[] sExtAttrValueLines = extAttrNameValuePairs[i][1].split("\r\n|[\n\r\u2028\u2029\u0085\f]");
	    		if(sExtAttrValueLines.length > 0) {
	    			// Unlike resolveActionButtonAttributes, only the first line's value selects
	    			// the button here; for "name=Approve" the action "approve" matches.
	    			String[] sFirstLineSplit = sExtAttrValueLines[0].split("=",2);
	    			if( (sFirstLineSplit.length == 2) && (actionName.compareToIgnoreCase(sFirstLineSplit[1]) == 0) ) {
	    				
	    				// Later lines starting with "action" hold assignments; an immediately
	    				// following "condition" line guards them and is consumed by advancing p.
	    				for(int p=1;p<sExtAttrValueLines.length; p++) {
	    					boolean bCond = false;
	    					String[] sLineSplit = sExtAttrValueLines[p].split("=",2);
	    					// Other lines, such as acceptConcurrently or nextActivity, are ignored
	    					// by this loop.
	    					if(sLineSplit[0].startsWith("action")) {
	    						if(p+1 < sExtAttrValueLines.length) {
	    							String[] sNextLine = sExtAttrValueLines[p+1].split("=",2);
	    							// Example: action=status=OK followed by condition=amount>=100
	    							// AND type=='A' assigns status only when both parts hold.
	    							if(sNextLine[0].compareToIgnoreCase("condition") == 0) {
	    								String sCondType = "";
	    								bCond = true;
	    								p++;
	    								// Parts are split on the literal text AND, which is
	    								// case-sensitive; every part must hold for the guarded
	    								// actions to run.
	    								String[] asConditions = sNextLine[1].split("AND");
	    								for(int w =0;w<asConditions.length; w++) {
	    									boolean bTempCond = true;
	    									String[] sVariables = asConditions[w].split("==");
	    									// Operators are tried in this order so two-character
	    									// ones win: "a>=5" splits on ">=" before ">" is tried.
	    									// A part with no operator keeps bTempCond true.
	    									sCondType = "==";
	    									if(sVariables.length == 1) {
		    									sVariables = asConditions[w].split(">=");
		    									sCondType = ">=";
		    								}
	    									if(sVariables.length == 1) {
		    									sVariables = asConditions[w].split("<=");
		    									sCondType = "<=";
		    								}
	    									if(sVariables.length == 1) {
		    									sVariables = asConditions[w].split("!=");
		    									sCondType = "!=";
		    								}
	    									
	    									if(sVariables.length == 1) {
		    									sVariables = asConditions[w].split(">");
		    									sCondType = ">";
		    								}
	    									if(sVariables.length == 1) {
		    									sVariables = asConditions[w].split("<");
		    									sCondType = "<";
		    								}
	    									// The left side names a process variable; the right
	    									// side is a literal compared according to the
	    									// variable's runtime type.
	    									if(sVariables.length > 1) {
	    										sVariables[0] = sVariables[0].trim();
	    										sVariables[1] = sVariables[1].trim();
	    										Object c = processContextMap.get(sVariables[0]);
	    										// Numbers are compared as floats via their string
	    										// form: an Integer 7 against "5" with ">" gives 7.0
	    										// > 5.0, true. A non-numeric literal throws
	    										// NumberFormatException out of the method.
	    										if(c instanceof Float || c instanceof Double || c instanceof Integer || c instanceof Long) {
	    											String sValDb = "";
	    											if(c instanceof Double) {
	    												sValDb = "" + ((Double)c).doubleValue();
	    											}
	    											if(c instanceof Float) {
	    												sValDb = "" + ((Float)c).floatValue();
	    											}
	    											if(c instanceof Integer) {
	    												sValDb = "" + ((Integer)c).intValue();
	    											}
	    											if(c instanceof Long) {
	    												sValDb = "" + ((Long)c).longValue();
	    											}
	    											// Very large Long or Double values lose precision
	    											// when narrowed to float before comparing.
	    											float fVal = new Float(sValDb).floatValue();
	    											float fVal2 = new Float(sVariables[1]).floatValue();
	    											
	    											if(sCondType.compareToIgnoreCase("==") == 0) {
	    												bTempCond = (fVal == fVal2);
	    											}
	    											if(sCondType.compareToIgnoreCase(">") == 0) {
	    												bTempCond = (fVal > fVal2);
	    											}
	    											if(sCondType.compareToIgnoreCase("<") == 0) {
	    												bTempCond = (fVal < fVal2);
	    											}
	    											if(sCondType.compareToIgnoreCase(">=") == 0) {
	    												bTempCond = (fVal >= fVal2);
	    											}
	    											if(sCondType.compareToIgnoreCase("<=") == 0) {
	    												bTempCond = (fVal <= fVal2);
	    											}
	    											if(sCondType.compareToIgnoreCase("!=") == 0) {
	    												bTempCond = (fVal != fVal2);
	    											}
	    										}
	    										// Strings are compared exactly after stripping one
	    										// leading and one trailing quote; every operator
	    										// other than "!=" is treated as equality.
	    										if( c instanceof String) {
	    											String sVal = (String)c;
	    											
	    											if(sVariables[1].startsWith("\'")) {
	    												sVariables[1] = sVariables[1].substring(1);
	    											}
	    											if(sVariables[1].endsWith("\'")) {
	    												sVariables[1] = sVariables[1].substring(0,sVariables[1].length()-1);
	    											}
	    											
	    											bTempCond = sVal.contentEquals(sVariables[1]);
	    											if(sCondType.compareToIgnoreCase("!=") == 0) {
	    												bTempCond = !bTempCond;
	    											}
	    										}
	    										// A null variable matches the literal null (case
	    										// ignored), and "!=" inverts the result; values of
	    										// other types leave the part true.
	    										if( c == null) {
	    											if(sVariables[1].compareToIgnoreCase("null") == 0) {
	    												bTempCond = true;
	    											}else {
	    												bTempCond = false;
	    											}
	    											if(sCondType.compareToIgnoreCase("!=") == 0) {
	    												bTempCond = !bTempCond;
	    											}
	    										}
	    									}
	    									bCond = bCond && bTempCond;
	    								}
	    								// Inverted so that false means "run the actions"; with no
	    								// condition line bCond stays false and the actions always
	    								// run.
	    								bCond = !bCond;
	    							}
	    						}
	    						// Assignments are comma-separated target=value pairs; an entry
	    						// without "=" is skipped.
	    						String[] asActions = sLineSplit[1].split(",");
	    						for(int w=0;w<asActions.length; w++) {
	    							if(asActions[w] != null && asActions[w].contains("=")) {
	    								// Limit -1 keeps trailing empty strings, so "x=" gives the
	    								// empty string as its value instead of an array of one
	    								// element.
	    								String[] sVariables = asActions[w].split("=",-1);
	    								if(!bCond) {
		    								Object c = processContextMap.get(sVariables[0]);
		    									 
		    								// Placeholders resolve against the acting user,
		    								// CoreTools name lookups on the user or the Initiator
		    								// variable, or the current date and time. The literal
		    								// null stores an empty value parsed for the target
		    								// field.
		    								if (sVariables[1].compareTo("<INITIATOR>") == 0 || sVariables[1].compareTo("<USERNAME>") == 0
		    										|| sVariables[1].compareToIgnoreCase("username") == 0) {
		    									c = userName;
	    									} else if (sVariables[1].compareToIgnoreCase("<INITIATORFULLNAME>") == 0) {
	    										c = CoreTools.GetRealUserName(userName);
	    									} else if (sVariables[1].compareToIgnoreCase("<INITIATORFULLNAMEREVERSED>") == 0) {
	    										c = CoreTools.getFullNameReversed(processContextMap.get("Initiator").toString());
	    									} else if (sVariables[1].compareToIgnoreCase("<USERFULLNAME>") == 0) {
	    										c = CoreTools.GetRealUserName(processContextMap.get("Initiator").toString());
	    									} else if (sVariables[1].compareToIgnoreCase("<USERFULLNAMEREVERSED>") == 0) {
	    										c = CoreTools.getFullNameReversed(userName);
	    									} else if (sVariables[1].compareTo("<CURRENTDATE>") == 0) {
	    										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    										String sDate = sdf.format(new java.util.Date());
	    										c = (Object) sDate;
	    									} else if (sVariables[1].compareTo("<CURRENTTIME>") == 0) {
	    										c = CoreTools.getCurrentTime(wp.getDataField(sVariables[0]));
	    									} else if (sVariables[1].compareToIgnoreCase("null") == 0) {
	    										sVariables[1] = "";
	    										c = ParseUtils.SetObjectValue(c, sVariables[1], wp.getDataField(sVariables[0]) );
		    								} else {
		    									// A value naming an existing process variable copies
		    									// that variable's value; otherwise the text is
		    									// parsed as a literal of the target field's type.
		    									if (processContextMap.containsKey(sVariables[1])) {
		    										c = processContextMap.get(sVariables[1]);
		    									} else {
		    										c = ParseUtils.SetObjectValue(c, sVariables[1], wp.getDataField(sVariables[0]) );
		    									}
		    								}
		    								processContextMap.put(sVariables[0],c);
		    								LOG.info("Ustaw wartość zmiennej (ACTION_ACCEPT_BUTTON): {" + sVariables[0]+"} na: {" + c + "}");
	    								}
	    							}
	    						}
	    					}
	    				}
	    				// After the local assignments the whole button definition is handed to
	    				// AcceptanceService, and no later ACTION_ACCEPT_BUTTON attribute is
	    				// processed.
	    				AcceptanceService acceptanceService = SpringContext.getBean(AcceptanceService.class);
						processContextMap = acceptanceService.setVariables(transaction, processId, activityId, userName, processContextMap, extAttrNameValuePairs[i][1]);
	    				return;
	    			}
	    		}
	    	}
	    }
	}
	
	/**
	 * Zapisuje postep zadania bez zmiany jego statusu
	 * 
	 * @param sharkTransaction Transakcja Shark
	 * @param wfActivity Zadanie
	 * @param wfProcess Proces zadania
	 * @param processContextMap Kontekst procesu
	 * @throws BaseException
	 * @throws InvalidData
	 * @throws UpdateNotAllowed
	 */
	private void executeSave(SharkTransaction sharkTransaction, WfActivity wfActivity, WfProcess wfProcess, Map<String, Object> processContextMap) throws BaseException, InvalidData, UpdateNotAllowed {
		// Writes the same map to the activity and to its process, so both hold the saved values;
		// only the elapsed time is logged.
		Date activitySaveStartDate = new Date();

		wfActivity.set_process_context(sharkTransaction, processContextMap);
		wfProcess.set_process_context(sharkTransaction, processContextMap);

		Date activitySaveEndDate = new Date();
		LOG.info("Zapisanie zadania: {" + activityId +"} trwało[ms]: " + (activitySaveEndDate.getTime() - activitySaveStartDate.getTime()));
	}
	
	/**
	 * Aktualizuje wartości zmiennych procesu na podstawie danych zapisanych w formatce
	 */ 
	@SuppressWarnings("deprecation")
	private void fillProcessContext(SharkTransaction sharkTransaction, WfActivity wfActivity, Map<String, Object> processContextMap) throws HibernateException, BaseException, UnsupportedEncodingException, IOException {
		
		// Field definitions come from the process definition so each form value can be parsed to
		// its declared type.
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(sharkTransaction, wfActivity.container(sharkTransaction));
	    WorkflowProcess wp = pack.getWorkflowProcess(SharkFunctions.getProcessDefId(sharkTransaction, processId));
		
		Map<String, Properties> checkAcceptationMap = new HashMap<String, Properties>();

		// Each form entry carries a variable name, a raw value and, in varType, the kind of
		// activity attribute it came from, which picks the branch below.
		for(int i =0; i <variableListForm.length; i++) {
			String sWorkflowVariableId = variableListForm[i].getVarName();
			String sWorkflowVariableValue = variableListForm[i].getVarValue();
			String sActivityExtendedAttributeName = variableListForm[i].getVarType();

			// The first entry without a name ends processing and all later entries are ignored;
			// CHECK_ACCEPTATION rules gathered so far are still applied.
			if (sWorkflowVariableId == null) {
				LOG.debug("Koniec przetwarzania na elemencie: " + i);
				break;
			}
			
		    DataField dataField = wp.getDataField(sWorkflowVariableId);
		    
		    // A null value for a field with SUBTYPE CHECKBOX becomes an empty string before
		    // parsing.
		    if( (sWorkflowVariableValue == null) && (dataField != null)) {
		    	ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
		    	if(extAttrs != null) {
			    	ExtendedAttribute subtypeAttr = extAttrs.getFirstExtendedAttributeForName("SUBTYPE");
			    	if(subtypeAttr != null) {
			    		String subType = subtypeAttr.getVValue();
			    		if(subType != null) {
			    			if(subType.compareToIgnoreCase("CHECKBOX") == 0) {
			    				sWorkflowVariableValue = "";
			    			}
			    		}
			    	}
		    	}
		    }
		    
		    // Falls back to the process's formal parameter when no data field has this id, so
		    // parameters are parsed with their declared type as well.
		    VariableWrapper varWrapper;
		    if (dataField != null) {
		    	varWrapper = new VariableWrapper(dataField);
		    } else {
		    	FormalParameter formalParameter = wp.getFormalParameter(sWorkflowVariableId);
		    	varWrapper = new VariableWrapper(formalParameter);
		    }
		    
			// UPDATE and HIDDEN variables are parsed against their current value and declared
			// type, then stored.
			if( (sActivityExtendedAttributeName.compareToIgnoreCase("VariableToProcess_UPDATE") == 0)
				|| (sActivityExtendedAttributeName.compareToIgnoreCase("VariableToProcess_HIDDEN") == 0) ) {
				
				// Patch for Oracle10g for long values
				if(NativeDatabase.getImplementation() instanceof Oracle10g){
					// Applies only when UTF-8 byte length exceeds 4000 while character length is
					// under 4000; the value is then padded with spaces to 4002 characters.
					if( (sWorkflowVariableValue != null) && (sWorkflowVariableValue.getBytes("UTF8").length > 4000) 
							&& (sWorkflowVariableValue.length() < 4000)) {
						LOG.warn("Different string length for UTF:" + sWorkflowVariableValue.getBytes("UTF8").length + "common string:" + sWorkflowVariableValue.length());
						StringBuilder sbTest = new StringBuilder(sWorkflowVariableValue);
						// Example: 3000 two-byte characters make 6000 bytes, so 1002 spaces are
						// added and the character length also exceeds 4000.
						for(int n = sWorkflowVariableValue.length();n<4002;n++) {
							sbTest.append(" ");
						}
						sWorkflowVariableValue = sbTest.toString();
						LOG.warn("After repair - length for UTF:" + sWorkflowVariableValue.getBytes("UTF8").length + "common string:" + sWorkflowVariableValue.length());
					}
				}
				
				Object c = ParseUtils.SetObjectValue(processContextMap.get(sWorkflowVariableId), sWorkflowVariableValue, varWrapper);
				processContextMap.put(sWorkflowVariableId, c);
				LOG.info("Ustaw wartość zmiennej: {" + sWorkflowVariableId + "} na: {" + cutVariableValuesString(Objects.toString(c, ""), LIMIT_VARIABLE_SET_ROWS_IN_LOG) + "}");
			} else if (sActivityExtendedAttributeName.compareToIgnoreCase("VARIABLE_SET") == 0) {
				// Local variable set values come from the form; others are read from the stored
				// variable set row for this process, activity and variable.
				Object c = null;
				// DATE subtype values are converted to the system date format; all other local
				// values are stored as the raw string.
				if(variableListForm[i].isLocal()){
					if("DATE".equalsIgnoreCase(variableListForm[i].getVarSubType())){
						CustomUtils customUtils = new CustomUtils();
						c = customUtils.convertDateToSystem(sWorkflowVariableValue);
					} else {
						c = sWorkflowVariableValue;
					}
				} else {
					// With no stored row the variable is set to null.
					VariableSetPrimaryKey variableSetPrimaryKey = new VariableSetPrimaryKey(processId, activityId, sWorkflowVariableId);
					VariableSetTable variableSetTable = VariableSetManager.getVariableSetValue(variableSetPrimaryKey);
	
					if(variableSetTable != null){
						c = variableSetTable.getSVariableValue();
					}
					// The stored value is used as a string and may get the same Oracle 10g padding
					// as form values.
					sWorkflowVariableValue = (String) c;
					if(NativeDatabase.getImplementation() instanceof Oracle10g){
						if( (sWorkflowVariableValue != null) && (sWorkflowVariableValue.getBytes("UTF8").length > 4000) 
								&& (sWorkflowVariableValue.length() < 4000)) {
							LOG.warn("Different string length for UTF:" + sWorkflowVariableValue.getBytes("UTF8").length + "common string:" + sWorkflowVariableValue.length());
							StringBuilder sbTest = new StringBuilder(sWorkflowVariableValue);
							for(int n = sWorkflowVariableValue.length();n<4002;n++) {
								sbTest.append(" ");
							}
							sWorkflowVariableValue = sbTest.toString();
							LOG.warn("After repair - length for UTF:" + sWorkflowVariableValue.getBytes("UTF8").length + "common string:" + sWorkflowVariableValue.length());
						}
						c = (Object)sWorkflowVariableValue;
					}
				}
				processContextMap.put(sWorkflowVariableId, c);
				LOG.info("Ustaw wartość zmiennej: {" + sWorkflowVariableId + "} na: {" + cutVariableValuesString(Objects.toString(c, ""), LIMIT_VARIABLE_SET_ROWS_IN_LOG) + "}");
			} else if (sActivityExtendedAttributeName.compareToIgnoreCase("SET_DEFAULT") == 0) {
				// The entry's name holds "variable=value" and its value is not used; "status=NEW"
				// sets status, and text without "=" only logs a warning.
				String[] sTemp = sWorkflowVariableId.split("=",2);
				if(sTemp.length == 2) {
					String sVar = sTemp[0];
					String sValue = sTemp[1];
					Object c = null;
					if (sValue.compareToIgnoreCase("<INITIATOR>") == 0 || sValue.compareToIgnoreCase("<USERNAME>") == 0
							|| sValue.compareToIgnoreCase("username") == 0) {
						c = userName;
					} else if (sValue.compareToIgnoreCase("<INITIATORFULLNAME>") == 0) {
						c = CoreTools.GetRealUserName(userName);
					} else if (sValue.compareToIgnoreCase("<CURRENTDATE>") == 0) {
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						c = simpleDateFormat.format(new java.util.Date());
					} else if (sValue.compareToIgnoreCase("<CURRENTTIME>") == 0) {
						c = CoreTools.getCurrentTime(varWrapper);
					} else {
						// A value naming a variable in this activity's own context copies that
						// variable; otherwise the value is parsed as a literal for the target
						// variable.
						Map<String, Object> prevActivityContextMap = wfActivity.process_context(sharkTransaction);
						if (prevActivityContextMap.containsKey(sValue) ) {
							c = prevActivityContextMap.get(sValue);
						} else {
							c = ParseUtils.SetObjectValue(processContextMap.get(sVar), sValue, varWrapper );
						}
					}
					processContextMap.put(sVar,c);
					LOG.info("Ustaw wartość zmiennej: {" + sVar + "} na: {" + cutVariableValuesString(Objects.toString(c, ""), LIMIT_VARIABLE_SET_ROWS_IN_LOG) + "}");
				}else {
					LOG.warn("Błąd składni SET_DEFAULT dla zadania: {" + activityId + "}. Powinno być: <Nazwa zmiennej>=<Wartość>");
				}
			} else if (sActivityExtendedAttributeName.compareToIgnoreCase("CHECK_ACCEPTATION") == 0) {
				LOG.debug("Sprawdzamy czy są wszystkie akceptacje tego kroku ale tylko dla tej akcji ktora jest zdefiniowana dla CHECK_ACCEPTATION");
				// The rule text sits in the name field and is read as a properties file, e.g.
				// acceptVar, checkVar and setVar lines plus an optional actionName.
				String [] sLines = sWorkflowVariableId.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
				Properties props = new Properties();
				// Properties.load also accepts ':' and whitespace as separators and treats '#' or
				// '!' lines as comments, so setVar values containing ':' keep their text after the
				// first separator.
				props.load(new StringReader(sWorkflowVariableId));
				// Rules with fewer than three lines are ignored.
				if(sLines.length >= 3) {
					String sActionName = props.getProperty("actionName");
					// Kept when the rule names no action or names the current action exactly
					// (case-sensitive); a later rule for the same key replaces an earlier one.
					if( (sActionName == null)
							|| (sActionName != null && this.getActionName() != null && sActionName.compareTo(this.getActionName()) == 0) ) {
						checkAcceptationMap.put(sActionName != null ? sActionName : "", props);
					}
				}
			}
		}
		// Applies at most one collected rule, after all form values are in the context, so the
		// rule sees the submitted values.
		this.doCheckAcceptation(processContextMap, checkAcceptationMap);
	}
	
	/**
	 * Wybiera definicje CHECK_ACCEPTATION dla biezacej akcji (lub ogolna) i ja wykonuje
	 * 
	 * @param processContextMap
	 * @param checkAcceptationMap
	 */
	private void doCheckAcceptation(Map<String, Object> processContextMap, Map<String, Properties> checkAcceptationMap) {

		// An action-specific rule wins over the generic one stored under the empty key.
		if(checkAcceptationMap.containsKey(this.getActionName())) {
			this.executeCheckAcceptation(processContextMap, checkAcceptationMap.get(this.getActionName()));
		} else if (checkAcceptationMap.containsKey("")) {
			this.executeCheckAcceptation(processContextMap, checkAcceptationMap.get(""));
		}
	}
	
	/**
	 * Wykonuje warunek CHECK_ACCEPTATION, za pomoca ktorego sprawdza czy wszystkie akceptacje zostaly wykonane
	 * 
	 * @param processContextMap
	 * @param props
	 */
	@SuppressWarnings("deprecation")
	private void executeCheckAcceptation(Map<String, Object> processContextMap, Properties props) {
		// Records the user in a list of accepters and sets the destination variable to one of two
		// values depending on whether everyone required has accepted. Example:
		// acceptVar=eo_accepted holding "anna", checkVar=eo_userRoles holding "anna;piotr",
		// setVar=result:0?1; when piotr accepts the list becomes "anna;piotr", all are present,
		// eo_accepted is cleared and result becomes "0".
		String sAcceptVar = props.getProperty("acceptVar");
		String sCheckVar = props.getProperty("checkVar");
		String sSetVarDef = props.getProperty("setVar");
		// setVar must have the form name:first?second; without ':' or '?' the indexing below
		// throws ArrayIndexOutOfBoundsException.
		String[] sDestVars = sSetVarDef.split(":");
		String sDestVar = sDestVars[0];
		String[] sValues = sDestVars[1].split("[?]");
		
		// acceptVar=eo_accepted
		// checkVar=eo_userRoles
		// setVar=result:0?1
		Object c = processContextMap.get(sAcceptVar);
		// A missing or null accept variable is treated as an empty list.
		String sAcceptValue = "";
		if(c != null) {
			sAcceptValue = c.toString();
		}
		boolean bTestRet = true;
		
		// When this user works on the activity as someone's delegate, the membership test uses the
		// delegating user's id instead.
		DelegatedActivityService delegatedActivityService = SpringContext.getBean(DelegatedActivityService.class);
		DelegatedActivity delegatedActivity = delegatedActivityService.getActivityDelegation(activityId, userName);
		String sProperUserName = userName;
		if(delegatedActivity != null) {
			sProperUserName = delegatedActivity.getUserId();
			LOG.debug("Task is doing in delegation for:" + sProperUserName);
		}
		
		LOG.debug("AcceptValue:" + sAcceptValue);
		LOG.debug("CheckVarValue:" + sCheckVar);
		// The accepted list is compared entry by entry, so user "jan" is not taken for "jank".
		int iPos = Arrays.asList(sAcceptValue.split(";")).contains(sProperUserName) ? 0 : -1;
		// The user is added only when not yet listed, so repeated acceptance by the same user does
		// not duplicate entries.
		if(iPos == -1) {
			if( (sAcceptValue != null && sAcceptValue.compareToIgnoreCase("") != 0) ) {
				sAcceptValue = sAcceptValue + ";";
			}

			// Without delegations the acting user is appended; with a chain the chain's users are
			// appended instead.
			List<DelegatedActivity> delegations = getDelegations(delegatedActivityService);
			if (CollectionUtils.isEmpty(delegations)) {
				sAcceptValue = sAcceptValue + userName;
			} else {
				// Each delegation adds its user, and also its delegated user unless the transfer
				// is a SUBSTITUTION; the set removes duplicates, and its order in the joined text
				// is not fixed.
				Set<String> trueUsers = new HashSet<>();
				for (DelegatedActivity delegation : delegations) {
					trueUsers.add(delegation.getUserId());
					if (delegation.getTransferType() != TransferType.SUBSTITUTION) {
						trueUsers.add(delegation.getDelegatedUser());
					}
				}
				sAcceptValue = sAcceptValue.concat(trueUsers.stream().collect(Collectors.joining(";")));
			}

			c = sAcceptValue;
			processContextMap.put(sAcceptVar, c);
			LOG.info("Ustaw wartość zmiennej: {" + sAcceptVar + "} na: {" + c + "}");			
		}
		
		Object checkVarObj = processContextMap.get(sCheckVar);
		String sCheckVarValues = "";
		if(checkVarObj != null) {
			sCheckVarValues = checkVarObj.toString();
		}
		// Required accepters are ';'-separated; an entry of three space-separated words is turned
		// into a login.
		String[] sCheckVarValue = sCheckVarValues.split(";");
		for(int p=0; p<sCheckVarValue.length;p++) {
			String[] asVar = sCheckVarValue[p].split(" ");
			
			String sVar = sCheckVarValue[p];
			// "Mr Jan Kowalski" becomes the first letter of the second word plus the third word,
			// lowercased: "jkowalski".
			if(asVar.length == 3) {
				sVar = asVar[1].substring(0,1) + asVar[2];
				sVar = sVar.toLowerCase();
			}
			// Empty entries, for example from a trailing ';', count as accepted; the first missing
			// accepter stops the check.
			iPos = sVar.isEmpty() || Arrays.asList(sAcceptValue.split(";")).contains(sVar) ? 0 : -1;
			if(iPos == -1) {
				bTestRet = false;
				break;
			}
		}
		
		Object destVarObj = processContextMap.get(sDestVar);
		// Once everyone has accepted, the accept list is reset to empty for the next round and the
		// destination gets the first value.
		if(bTestRet) {
			c = "";
			processContextMap.put(sAcceptVar, c);
			LOG.info("Ustaw wartość zmiennej: {" + sAcceptVar + "} na: {" + c + "}");
			destVarObj = sValues[0];
		} else {
			// Otherwise the destination gets the second value and the accept list keeps the names
			// collected so far.
			destVarObj = sValues[1];
		}
		processContextMap.put(sDestVar, destVarObj);
		LOG.info("Ustaw wartość zmiennej: {" + sDestVar + "} na: {" + destVarObj + "}");
	}
	
	/**
	 * Zwraca zawiazane zadanie menadzera zadan gdy zadanie jest przypisanwe do uzytkonika
	 * @param sharkTransaction
	 * @param adminInterface
	 * @return Zadanie WfActivity
	 * @throws BaseException
	 * @throws ConnectFailed
	 * @throws NotConnected
	 * @throws NotAssigned
	 * @throws CannotAcceptSuspended
	 */
	private WfActivity getWfActivity(SharkTransaction sharkTransaction, AdminInterface adminInterface) throws BaseException, ConnectFailed, NotConnected, NotAssigned, CannotAcceptSuspended  {
		
		WfAssignment wfAssignment = null;
		// Returns the activity only when the user may act on it: through the user's accepted
		// assignment, by taking the assignment in ignore-ownership or administrator mode, or in
		// administrator mode alone.
		ExecutionAdministration executionAdministration = SharkUtils.getExecutionAdministration();
		
		try {
			WfActivity wfActivity = executionAdministration.getActivity(sharkTransaction, processId, activityId);
			
			// Only open activities get an assignment lookup; a closed one throws a BaseException
			// without a cause, which the catch rethrows.
			String sActivityState = wfActivity.state(sharkTransaction);
			if (sActivityState != null && sActivityState.startsWith("open")) {
		    	wfAssignment = executionAdministration.getAssignment(sharkTransaction, processId, activityId, userName);
			} else {
				// A closed activity cannot be handled further.
				throw new BaseException("Zadanie: " + activityId + " nie jest otwarte.");
			}	    	
		} catch (BaseException be) {
			// A BaseException whose cause's cause is a NullPointerException is only logged;
			// processing continues with no assignment, so it ends like the unassigned case below.
			if (be.getCause() == null) {
				throw be;
			} else if (be.getCause().getCause() instanceof NullPointerException) {
				LOG.warn("Błąd NullPointerException może być spowodowany wewnętrznym błędem silnika Shark: " + be.getMessage());
			} else {
				throw be;
			}
		}

		// Outside simulation an inactive user is handled as if unassigned, so only administrator
		// mode lets work continue.
		boolean isUserInactive = !SimulationUtils.isInSimulation() && !ServiceFactory.getUserService().isActive(userName);
		if( (null != wfAssignment) && (isUserInactive == false) ) {
			
			// An assignment the user has not yet accepted is taken only in ignore-ownership or
			// administrator mode; otherwise the user is refused.
			if(false == wfAssignment.get_accepted_status(sharkTransaction)) {

				// The accepted status is set inside the caller's transaction, so it rolls back if
				// the later steps fail.
				if( (false == ignoreOwnership) && (false == administratorMode) ) {
					throw new BaseException("Użytkownik: " + userName + " nie jest właścicielem zadania: " + activityId);
				} else {
					LOG.info("Przypisuję zadanie: " + activityId + " użytkownikowi: " + userName);
					wfAssignment.set_accepted_status(sharkTransaction, true);
					return wfAssignment.activity(sharkTransaction);
				}
			} else {
				return wfAssignment.activity(sharkTransaction);
			}
		} else {
			// Without an assignment only administrator mode continues, reading the activity
			// directly from execution administration.
			if(false == administratorMode) {
				throw new NotAssigned("Użytkownik: " + userName + " nie jest przypisany do zadania: " + activityId);
			} else {
				LOG.info("Operacje na zadaniu: " + activityId + " w trybie administracyjnym.");
		    	return executionAdministration.getActivity(sharkTransaction, processId, activityId);
			}
		}
	}
	
	/**
	 * Loguje inicjalizację menadzera. 
	 */
	private void logInitialization(String processId, String activityId, String userName, String actionName) {
		LOG.info("Inicjacja menadżera zadania: " + activityId + ", z procesu: " + processId + ", użytkownikiem: " + userName + ", akcją: " + actionName);
	}
	
	/**
	 * Ustawia status zadania na PROCESSING.
	 * @param acceptanceStartDate Czas rozpoczęcia akceptacji
	 * @throws HibernateException
	 */
	private void setStatusProcessing(Date acceptanceStartDate) throws HibernateException {
		// The flag is set before the write, so only the first call per manager records PROCESSING
		// and a later call does not repeat it even if this one threw.
		if(processing.compareAndSet(false, true)) {
			try {
				ActivityStatusManagerExtended.addActivityStatus(processId, activityId, userName, acceptanceStartDate, ActivityStatusType.PROCESSING, null, null, null);
				if(!SimulationUtils.isInSimulation()) {
					ActivityIndexingWrapper.get().indexSync(processId, activityId, true, true);
				}
			} catch (HibernateException e) {
				LOG.error(e.getMessage(), e);
				throw e;
			}
		}
	}

	/**
	 * Weryfikuje, czy ustawiono nazwe akcji, gdy zadanie ma zdefiniowane przyciski ACTION_ACCEPT_BUTTON
	 * @param extAttrNameValuePairs
	 * @throws IllegalArgumentException
	 */
	private void verifyAcceptButtonAction(String[][] extAttrNameValuePairs) throws IllegalArgumentException {
		// Only a null action name is checked; a blank but non-null name passes even when buttons
		// are defined.
		if(actionName == null) {
			for (String[] extAttrNameValue : extAttrNameValuePairs) {
				if (extAttrNameValue[0].compareToIgnoreCase(ACTIVITY_EXT_ATTR_NAME_ACTION_BUTTON) == 0) {
					throw new IllegalArgumentException("Zadanie: {" + activityId + "} w procesie: {" + processId + "} ma zdefiniowane przyciski do akceptacji ale nie ustawiono nazwy akcji.");
		    	}
			}
		}
	}
	
	/**
	 * Weryfikuje status zadania i zmienia go na open.running, gdy jest inny
	 * 
	 * @throws TransitionNotAllowed
	 * @throws BaseException
	 * @throws InvalidState
	 */
	private void verifyActivityStatus(SharkTransaction sharkTransaction, WfActivity wfActivity) throws BaseException, InvalidState, TransitionNotAllowed {
		// Any state other than "open.running", such as "open.not_running.not_started", is changed
		// to running before the activity is completed.
		if("open.running".compareTo(wfActivity.state(sharkTransaction)) != 0){
			LOG.warn("Zadanie: {" + activityId + "} ma niewłaściwy status, ustawiam na: STATE_OPEN_RUNNING");
			wfActivity.change_state(sharkTransaction, "open.running");
		}
	}

	@SuppressWarnings("unchecked")
	private void fireEvents(SharkTransaction sharkTrans) {

		// Document events are not fired in simulation.
		if(SimulationUtils.isInSimulation()) {
			return;
		}
		
		// All errors stay inside this method: a failing action is logged and the rest continue,
		// and an outer failure is logged, so acceptance is never aborted here.
		try {
			DocumentFinder documentFinder = (DocumentFinder) SpringContext
					.getBean("sharkDocumentFinder");
			List<WfDocument> docs = documentFinder
					.getDocumentsFromActivity(processId, activityId);
			List<DocumentClassAction> atList = new ArrayList<DocumentClassAction>();
			DocumentEvent docEvent;

			String procDefId = SharkFunctions.getProcessDefId(sharkTrans, processId);
			// Actions are looked up by process definition for the CHANGE_PROCESS_DATA event, so
			// every document class configured for the process can react.
			DocumentClassActionFinder dcaf = FinderFactory.getDocumentClassActionFinder();
			// pobranie definicji akcji dla eventu CHANGE_PROCESS_DATA
			atList.addAll(dcaf.findDocumentClassActionByProcessDefId(procDefId, DocumentEventTypes.CHANGE_PROCESS_DATA));
			// dla kazdej akcji (moze byc ich kilka)
			for (DocumentClassAction action : atList) {
				try {
					// utworz handler
					DocumentEventHandler deh = null;
					// The action's handler type picks how the handler is built; a type not listed
					// here throws, which the per-action catch logs before moving to the next
					// action.
					switch (action.getHandlerType()) {
						case REWRITE_IDX_FROM_PROCESS_TO_DOC:
							deh = new RewriteIdxFromActivityToDoc(activityId, processId, action);
							break;
						case RUN_SCRIPT:
							try {
								// The script class is loaded by the name stored in the action
								// value and must have a public constructor taking one String,
								// which receives an empty string.
								PlusClassLoader loader = new PlusClassLoader();
								@SuppressWarnings("rawtypes")
								Class runScriptClass = loader.forName(action.getValue());
								@SuppressWarnings("rawtypes")
								Constructor runScriptCnst = runScriptClass.getConstructor(new Class[] { String.class });
								// A script that fails to load or construct is logged and skipped,
								// and processing moves on to the next action.
								deh = (DocumentEventHandler) runScriptCnst.newInstance("");
							} catch (Exception e) {
								LOG.error("Wystąpił błąd, skrypt nie zostanie wykonany", e);
								continue;
							}
							break;
						default:
							throw new Exception("Nieobsługiwany typ handlera dla danego eventu!!");
					}
					// przejrzyj dokumenty i odpal akcje
					for (WfDocument doc : docs) {
						// The handler runs only for documents of the activity whose class matches
						// the action's document class.
						Long lActionDocClassId = action.getDocumentClass().getId();
						if (doc.getDocumentClassId().equals(lActionDocClassId)) {
							DocumentData dd = new DocumentData(doc);
							docEvent = new DocumentEvent(dd, DocumentEventTypes.CHANGE_PROCESS_DATA);
							// The transaction is cast to WfActivityTransaction; any other type
							// throws ClassCastException, which is caught and logged for this
							// action.
							deh.handleEvent((WfActivityTransaction) sharkTrans, docEvent);
						}
					}
				} catch (Exception e) {
					LOG.error(e);
				}
			}
		} catch (Exception e) {
			LOG.error("Błąd podczas wykonywania akcji", e);
		}
	}
	
	/**
	 * Waliduje parametry konstruktora
	 * @param processId
	 * @param activityId
	 * @param userName
	 * @throws NullPointerException
	 */
	private void verifyParameters(String processId,
			String activityId,
			String userName) throws NullPointerException {
		
		// Each missing value gets its own message, so the exception names which argument was
		// absent.
		if (activityId == null) {
			throw new NullPointerException("Brak identyfikatora zadania.");
		}
		if (processId == null) {
			throw new NullPointerException("Brak identyfikatora procesu.");
		}
		if (userName == null) {
			throw new NullPointerException("Brak nazwy użytkownika, który będzie wykonywał operacje na zadaniu.");
		}
	}
	
	@SuppressWarnings("deprecation")
	private void fillProcessContextForManyAcceptation(SharkTransaction sharkTransaction, WfActivity wfActivity, Map<String, Object> processContextMap) throws HibernateException, BaseException, UnsupportedEncodingException, IOException {
		// Reads the rules straight from the activity's extended attributes when no form data was
		// given.
		AdminInterface adminInterface = Shark.getInstance().getAdminInterface();
		String[][] extAttrNameValuePairs = adminInterface.getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(sharkTransaction, processId, activityId);
		// Unlike fillProcessContext, each matching rule runs right away in attribute order, so a
		// generic rule and an action-specific one can both be applied.
		for (String[] extAttrNameValue : extAttrNameValuePairs) {
			String sActivityExtendedAttributeName = extAttrNameValue[0];
			String sWorkflowVariableId = extAttrNameValue[1];
			if (sActivityExtendedAttributeName.compareToIgnoreCase("CHECK_ACCEPTATION") == 0) {
				LOG.debug("Sprawdzamy czy są wszystkie akceptacje tego kroku ale tylko dla tej akcji ktora jest zdefiniowana dla CHECK_ACCEPTATION");
				String[] sLines = sWorkflowVariableId.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
				Properties props = new Properties();
				props.load(new StringReader(sWorkflowVariableId));
				if (sLines.length >= 3) {
					String sActionName = props.getProperty("actionName");
					if ((sActionName == null) || (sActionName != null && this.getActionName() != null
							&& sActionName.compareTo(this.getActionName()) == 0)) {
						// Same filtering as in fillProcessContext: rules naming no action, or
						// exactly the current action, are run.
						this.executeCheckAcceptation(processContextMap, props);
					}
				}
			}
		}
	}
	
	/**
	 * Sprawdza, czy powiadomienie o dostarczeniu zadania ma zostac pominiete -
	 * gdy uzytkownik od razu otrzymuje kolejne zadanie (NEXT_ACTIVITY)
	 * 
	 * @param sharkTransaction
	 * @param adminInterface
	 * @return true gdy jest dezaktywacja wpp false
	 * @throws BaseException
	 * @throws NotConnected
	 * @throws ConnectFailed
	 * @throws InvalidQuery
	 */
	private boolean  verifyActivityDeliveredNofifDeactivation(SharkTransaction sharkTransaction, 
															  AdminInterface adminInterface) throws BaseException, NotConnected, ConnectFailed, InvalidQuery {
		// The activity's NEXT_ACTIVITY attribute sets the default, and the button's nextActivity
		// value overrides it when present.
		Activity activity = SharkFunctions.getActivityDefinition(sharkTransaction, processId, activityId);
		ExtendedAttributes extendedAttributes = activity.getExtendedAttributes();
		ExtendedAttribute nextActivityEa = extendedAttributes.getFirstExtendedAttributeForName(ACTIVITY_EXT_ATTR_NAME_NEXT_ACTIVITY);
		boolean nextActivity = nextActivityEa != null;
		// Any button value except "false" (case ignored) means a next activity is wanted.
		String nextActivityForButton = actionButtonAttributes.get(BUTTON_ATTR_NEXT_ACTIVITY);
		if(nextActivityForButton != null) {
			nextActivity = !nextActivityForButton.equalsIgnoreCase("false");
		}
		// Without a next activity configured there is nothing to suppress.
		if(!nextActivity) {
			return false;
		}
		WfResource wfResource = null;
		try {
			wfResource = SharkUtils.getExecutionAdministration().getResource(sharkTransaction, userName);
		} catch (BaseException be) {
			throw be;
		} catch (NotConnected nce) {
			throw nce;
		}
		// Suppression happens only when the engine actually finds a next activity for this user in
		// the process; with no resource or no next activity the notification is sent.
		if (wfResource != null) {
			NextActivityResult nextActivityResult = SharkFunctions.getNextWfActivityForUser(sharkTransaction, 
																							wfResource, 
																							processId, 
																							activityId,
																							null);
			// The found activity itself is not used here; only whether one exists matters.
			Optional<WfActivity> nextWfActivity = nextActivityResult.nextActivity();
			if(nextWfActivity.isPresent()) {
				return true;
			}
		}
		return false;
	}

	private List<DelegatedActivity> getDelegations(DelegatedActivityService delegatedActivityService) {
		// Delegation lookups run in a Hibernate transaction; a null list of direct delegations
		// yields an empty result.
		return TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
			List<DelegatedActivity> delegations = delegatedActivityService.getActivityDelegations(activityId, userName);
			List<DelegatedActivity> allDelegations = new ArrayList<>();
			if (delegations != null) {
				allDelegations = getAllAssociatedDelegations(delegatedActivityService, delegations);
			}
			return allDelegations;
		});
	}

	private List<DelegatedActivity> getAllAssociatedDelegations(DelegatedActivityService delegatedActivityService, List<DelegatedActivity> delegations) {
		List<DelegatedActivity> allDelegations = new ArrayList<>();
		// For each direct delegation the chain of further delegations is collected first; the
		// direct ones are appended after them.
		for (DelegatedActivity delegation : delegations) {
			allDelegations.addAll(getNestedDelegations(delegatedActivityService, delegation));
		}
		// The list can contain the same delegation more than once; the caller's set of user ids
		// removes duplicates.
		allDelegations.addAll(delegations);
		return allDelegations;
	}

	private List<DelegatedActivity> getNestedDelegations(DelegatedActivityService delegatedActivityService, DelegatedActivity delegation) {
		List<DelegatedActivity> nestedDelegations = new ArrayList<>();
		DelegatedActivity currentDelegation;
		String userId = delegation.getUserId();
		// Follows the chain by looking up a delegation for each delegation's user id in turn until
		// a lookup returns null.
		do {
			currentDelegation = delegatedActivityService.getActivityDelegation(activityId, userId);
			if (currentDelegation != null) {
				nestedDelegations.add(currentDelegation);
				userId = currentDelegation.getUserId();
			}
		} while (currentDelegation != null);
		return nestedDelegations;
	}

	private String cutVariableValuesString(String allValues, int maxValues) {
		String values = allValues;
		try {
			 
			// Finds the index of the maxValues-th ';'; for "a;b;c;d;e;f" and 5 that is index 9,
			// giving "a;b;c;d;e...".
			int idxCut = StringUtils.ordinalIndexOf(allValues, ";", maxValues);
			// With fewer separators ordinalIndexOf returns -1 and the value is logged in full.
			if(idxCut > 0) {
				values = allValues.substring(0,idxCut);
				// The ellipsis marks that entries were cut; errors are logged and the full value
				// is returned instead.
				if(allValues.length() > values.length()) {
					values += "...";
				}
			}
		} catch(Exception e) {
			LOG.warn("Bład podczas logowania wartości zmiennych " + e.getMessage());
		}
		
		return values; 
	}
	/**
	 * Zwraca obiekt xpdl
	 * @return Obiekt I18Nxpdl
	 */ 
	public I18Nxpdl getXpdl() {
		// May be null when the caller never set it; it is passed as is to the notification
		// resolvers after acceptance.
		return xpdl;
	}
	
	/**
	 * Ustawia obiekt xpdl
	 * @param xpdl Obiekt I18Nxpdl
	 */ 
	public void setXpdl(I18Nxpdl xpdl) {
		// Must be set before acceptance for notification texts to use it, since the notification
		// step reads it after commit.
		this.xpdl = xpdl;
	}
}
