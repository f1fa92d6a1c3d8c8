/*
 * Spring service that manages workflow process instances and definitions by combining the Shark
 * engine, Hibernate DAOs and Elastic-backed indexing services. Engine-side calls such as start,
 * abort and context read or write use the current Shark transaction from sharkTxManager, while
 * database lookups run through DetachedCriteria on the injected DAOs. Bulk deletion runs each
 * process in its own Hibernate transaction and only then removes the successful ids from the
 * index. Definition queries read the XPDL model to list activities, participants, data-field
 * indexes and role-to-activity groupings. Aborts update Elastic either per process or in one
 * batch, depending on the group flag.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.workflow.activities.ActivityStatusManager;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcessIndexesSynchronization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.process.cache.DeletedProcessesCache;
import com.valdador.pwfl.search.sql.NativeSQLOrder;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.IndexType;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDao;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessDefinitionDao;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessDocumentClassDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessIndex;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.exception.FailedBulkProcessDeleteException;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingService;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingWrapper;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.xpdl.packages.PackageDetailsKey;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.Participants;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.glowroot.agent.api.Instrumentation;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Registered as "processService" and marked primary, so it is the chosen ProcessService bean when
 * several implementations exist.
 */
@Primary
@Service("processService")
public class ProcessServiceImpl extends BaseFinderImpl<Process, Long, ProcessDao> implements ProcessService {

	private static final Logger log = LoggerFactory.getLogger(ProcessServiceImpl.class);
	
	/**
	 * Supplies the Shark transaction that startProcess, getProcessContext and setProcessContext
	 * pass into every engine call.
	 */
	@Autowired
	protected SharkTransactionManager sharkTxManager;

	/**
	 * Stores the DAO in the field inherited from BaseFinderImpl, which findByCriteria in
	 * getProcess relies on.
	 */
	@Autowired
	public void setDao(ProcessDao dao) {
		this.dao = dao;
	}
	
	@Autowired
	private ProcessDefinitionDao pdDao;
	
	@Autowired
	private com.valdador.pwfl.workflow.process.ProcessBuilder pb;
	
	@Autowired
	private ActivityDocumentService ads;
	
	@Autowired
	private ActivityFinder activityFinder;
	
	@Autowired
	private ProcessDocumentClassDao procDefDocClassDao;
	
	@Autowired
	private QueryExecutor queryExecutor;
	
	@Autowired
	private ProcessIndexingService processIndexingService;
	
	@Autowired
	private ActivityIndexingService activityIndexingService;
	
	@Autowired
	private MessageHelperBean messageHelper;
	
	/**
	 * Receives the ids of a bulk delete before any of them is removed.
	 */
	@Autowired
	private DeletedProcessesCache deletedProcessesCache;
	
	/**
	 * Its enabled flag decides whether abort paths touch the Elastic index at all.
	 */
	@Autowired
	private ElasticConfig elasticConfig;
	
	@Autowired
	private ProcessTypeService processTypeService;
	
	@Autowired
	private RoleFinder roleFinder;
	
	@Override
	@SharkTransactional
	public String createProcess(ProcessBuilderDefinition pbd) {
		try {
			return pb.build(pbd).getProcessId();
		} 
		catch (Exception e) {
			log.error("Błąd podczas tworzenia procesu: {}", pbd, e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Creation goes through the service returned by ServiceFactory rather than a direct call on
	 * this object. The result holds the new process id and, when found, an activity of the
	 * creator: first from the process itself, otherwise from its subprocesses. In the subprocess
	 * case the process id in the result is replaced by the subprocess id.
	 */
	@Override
	public CreateProcessResult createProcessWithResult(ProcessBuilderDefinition pbd) {
		//Utworzenie procesu
		String processId = ServiceFactory.getProcessService().createProcess(pbd);
		//Pobranie aktywności
		List<Activity> assignedActivities = activityFinder.findActivitiesAssignedToUserFromProcess(pbd.getCreator(), processId);
		//Utworzenie obiektu wynikowego
		CreateProcessResult result = new CreateProcessResult(processId);
		//Przypisanie aktywności (o ile jakaś znaleziona - domyślnie aktywność startera)
		if(!assignedActivities.isEmpty()) {
			// Only the first activity found is used; the others are ignored.
			result.setActivityId(assignedActivities.get(0).getActivityId());
		} else {
			List<Activity> assignedSubprocessActivities = activityFinder.findActivitiesAssignedToUserFromSubprocessesByProcess(pbd.getCreator(), processId);
			if(!assignedSubprocessActivities.isEmpty()) {
				Activity assignedSubprocessActivity = assignedSubprocessActivities.get(0);
				result.setProcessId(assignedSubprocessActivity.getProcessId());
				result.setActivityId(assignedSubprocessActivity.getActivityId());
			}
		}
		//Zwrócenie wyniku
		return result;
	}

	@Override
	@SharkTransactional
	public void startProcess(String processId) {
		// Rejects null, empty and whitespace-only ids before any engine call.
		Assert.hasText(processId, "Process id is required");
		SharkTransaction tx = sharkTxManager.getSharkTransaction();
		try {
			WfProcess wfProcess = SharkFunctions.getWfProcess(tx, processId);
			if (wfProcess == null) {
				// This exception, like any other failure, is caught below and wrapped again with
				// the process id.
				throw new ServiceException("Process [" + processId + "] does not exists!");
			}
			wfProcess.start(tx);
		} catch (Exception e) {
			throw new ServiceException("Could not start process [" + processId + "]", e);
		}
	}

	@Override
	@Transactional
	public void deleteProcess(String processId) {
		List<String> processIds = Arrays.asList(processId);
		try {
			deleteProcesses(processIds);
        }
		catch (Exception e) {
            throw new ServiceException(messageHelper.getMessage("process.delete.failure.message"), e);
        }
	}

	/**
	 * Removes one process and its related data; a process that the engine no longer knows is
	 * logged and treated as done, so the caller counts it as successful.
	 */
	private void delete(Session session, String processId) throws BaseException, NotConnected {
		if (processId == null || processId.isEmpty()) {
            throw new IllegalArgumentException("ProcessId is null");
        }
		try {
			WfProcess p = SharkUtils.getExecutionAdministration().getProcess(processId);
			if(p == null) {
				log.info("The process [processId: " + processId +"] no longer exist.");
				return;
			}
			String state = p.state();
			// A process in any state starting with "open" is aborted first, so the engine deletion
			// at the end sees a process that is no longer open.
			if (state.startsWith("open")) {
				 log.info("Aborting process.");
				 p.abort();
			}
			log.info("Deleting process:" + processId);
			// Related data is removed in this order: index table rows, attached documents, locale,
			// activity statuses, and only last the engine record itself.
			dao.deleteProcessDataFromIdxTable(processId);
			ads.detachAllDocumentsFromProcess(processId);
			ProcessLocale.deleteProcessLocale(processId);
			ActivityStatusManager.removeAllActivitiesStatusesForProcess(session, processId);
			SharkUtils.getExecutionAdministration().deleteClosedProcess(processId);
		}
		catch (Exception e) {
			log.warn("Can't delete process." + e.getLocalizedMessage(), e);
			throw new ServiceException(e);
		}
	}

	@Override
	@Transactional
	public void deleteProcesses(List<String> processIds) {
		// Duplicates are dropped, so ["a","a","b"] deletes a and b once each; iteration order over
		// the set is not defined.
		Set<String> uniqueProcessIds = new HashSet<>(processIds);
		List<String> successful = new ArrayList<>();
		List<String> unSuccessful = new ArrayList<>();
		try {
			// All ids are cached as deleted before the loop starts, including those that later
			// fail.
			deletedProcessesCache.cache(new ArrayList<>(uniqueProcessIds));
			for (String processId : uniqueProcessIds) {
				log.info("Deleting process: {}", processId);
				try {
					TransactionWrapper.get().doInNewHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> Sneaky.throwing(() -> {
						delete(session, processId);
						// Added only after delete returns normally, so a throwing delete leaves
						// the id out of the list sent to the indexer.
						successful.add(processId);
					}));
				} catch (Exception e) {
					unSuccessful.add(processId);
					log.error("Błąd podczas usuwania procesu: " + processId, e);
				}
			}
			// Removes the processes and their activities from the index synchronously, but only
			// for the ids that were deleted.
			processIndexingService.deleteWithActivitiesSync(successful);
		}
		catch (Exception e) {
			log.error("Błąd podczas usuwania procesów", e);
			throw new ServiceException(e);
		}
		if(!unSuccessful.isEmpty()) {
			throw new FailedBulkProcessDeleteException(unSuccessful);
		}
	}

	@Override
	@Transactional
	public Process getProcess(String processId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		List<Process> processes = findByCriteria(dc);
		if (processes == null || processes.isEmpty()) {
			return null;
		}
		return processes.get(0);
	}

    /**
	 * Pobiera kontekst procesu z silnika Shark.
	 */
	@SharkTransactional
	@Override
	@Instrumentation.TraceEntry(timer = "Getting process context", message = "Getting process context [{{0}}]")
	public Map<String, Object> getProcessContext(String processId) {
		// The process comes from the execution administration within the current Shark
		// transaction; any failure, including a missing process, ends up as ServiceException.
		Map<String, Object> context = null;
		SharkTransaction st = this.sharkTxManager.getSharkTransaction();
		try {
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(st, processId);
			context = wfProcess.process_context(st); // pobranie kontekstu
		} catch (Exception e) {
			throw new ServiceException("Nie udało się pobrać kontekstu procesu", e);
		}
		return context;
	}

	
	/**
	 * Zapisuje kontekst procesu w silniku Shark.
	 */
	@Override
	@Instrumentation.TraceEntry(timer = "Setting process context", message = "Setting process context [{{0}}]")
	@SharkTransactional
	public void setProcessContext(String processId, Map<String, Object> contextMap) {
		// The cast is needed because addTransactionSynchronization is available on
		// ExtendedSharkTransaction.
		ExtendedSharkTransaction st = (ExtendedSharkTransaction) sharkTxManager.getSharkTransaction();
		try {
			WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(st, processId);
			// Trims string values in the caller's map before it is handed to the engine.
			prepareContextMap(contextMap);
			wfProcess.set_process_context(st, contextMap);
			// The synchronization is registered on the same transaction as the context write, and
			// then an asynchronous index update for this process is queued.
			st.addTransactionSynchronization(new ProcessIndexesSynchronization(processId));
			ProcessIndexingWrapper.get().appendIndexAsync(st, processId);
		}
		catch (Exception e) {
			throw new ServiceException("Nie udało się zapisać kontekstu procesu", e);
		}
	}

	/**
	 * Modifies the given map in place: " abc " becomes "abc"; values that are not strings,
	 * including null, are left as they are.
	 */
	private void prepareContextMap(Map<String, Object> contextMap) {
		for (Map.Entry<String, Object> entry : contextMap.entrySet()) {
			if (entry.getValue() instanceof String) {
				entry.setValue(((String) entry.getValue()).trim());
			}
		}
	}

	@Override
	@Transactional
	public ProcessDefinition getProcessDefinition(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessDefinition.class);
		dc.add(Restrictions.eq("processDefinitionId", processDefId));
		// Rows are ordered on the processdefinitioncreated column, so when several definitions
		// share the id the first one under that ordering is returned; an empty result gives null.
		dc.addOrder(new NativeSQLOrder("processdefinitioncreated",false));
		List<ProcessDefinition> processes = pdDao.findByCriteria(dc);
		if ( processes.isEmpty() ) {
			return null;
		}
		return processes.get(0);
	}

	@Override
	public List<ProcessType> getAllProcessTypes(boolean allVersions) {
        return processTypeService.getAllProcessTypes(allVersions);
	}
	
	private Map<PackageDetailsKey, List<ProcessDetails>> filterLatestVersions(Map<PackageDetailsKey, List<ProcessDetails>> processDefMap) {
	    Map<PackageDetailsKey, List<ProcessDetails>> latestPackages = new HashMap<>();
	    
	    processDefMap.forEach((details, packageIds) -> {
	        Optional<Map.Entry<PackageDetailsKey, List<ProcessDetails>>> currentLatestPackage = latestPackages.entrySet().stream().
                    filter(entry -> details.getPackageId().equals(entry.getKey().getPackageId())).findFirst();
	        
	        if (currentLatestPackage.isPresent()) {
	            PackageDetailsKey currentPackage = currentLatestPackage.get().getKey();
	            Long currentLatestVersion = Long.parseLong(currentPackage.getPackageVersion());
	            Long version = Long.parseLong(details.getPackageVersion());
	            if (currentLatestVersion < version) {
	                latestPackages.remove(currentPackage);
	                latestPackages.put(details, packageIds);
	            }
	        }
	        else {
	            latestPackages.put(details, packageIds);
	        }
	    });
	    return latestPackages;
	}

	@Override
	public List<ProcessType> getProcessTypesForUser(String userName) {
		// Only the types returned with allVersions false are checked. Each is kept when the user
		// has the create right for its definition, then sorted by name into a LinkedList.
		return getAllProcessTypes(false).stream()
			.filter(processType -> hasRightToProcess(processType.getProcessDefId(), userName))
			.sorted(Comparator.comparing(ProcessType::getName))
            .collect(Collectors.toCollection(LinkedList::new));
    }

    private boolean hasRightToProcess(String processDefId, String userName) {
        try {
            // Builds the create-right path for this definition id under the workflow processes
            // branch.
            String rightLevel = RightTreeBuilder.builder().system().workflow().processes().create().custom(processDefId).build();
            // A check result of 0 is read as the right being granted; any other value excludes the
            // type.
            return Authorization.checkRight(rightLevel, userName, false, false) == 0;
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

	@Override
	public List<ActivityType> getActivityTypes(String processDefId) {
		// Returns one ActivityType per XPDL activity, in definition order, with name and id.
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		Activities activities = wp.getActivities();
		List<ActivityType> acts = new ArrayList<>();
		for (int i = 0; i < activities.size(); i++) {
			org.enhydra.shark.xpdl.elements.Activity activity = (org.enhydra.shark.xpdl.elements.Activity) activities.get(i);
			ActivityType at = new ActivityType(activity.getName(), activity.getId());
			log.info(activity.getPerformer());
			acts.add(at);
		}
		return acts;
	}
	
	@Override
	public List<WfParticipant> getParticipantsFromProcess(String processDefId){
		String packageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		List<WfParticipant> roles = new ArrayList<>();
		Activities acts = wp.getActivities();
		for(int i=0; i<acts.size();i++) {
			org.enhydra.shark.xpdl.elements.Activity act = (org.enhydra.shark.xpdl.elements.Activity) acts.get(i);
			Role role=roleFinder.findByActivity(packageId, processDefId, act.getId());

			if(role!=null) {
				WfParticipant pa = new WfParticipant(role.getRoleId(),role.getRoleName());
				if(!roles.contains(pa)) {
					roles.add(pa);
				}
			}
		}
		return roles;
	}

	@Override
	public Map<String, List<ActivityType> > getRoleActivityMap(String processDefId){
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		Activities activities = wp.getActivities();
		Map<String,List<ActivityType>> acts = new HashMap<>();
		for (int i = 0; i < activities.size(); i++) {
			org.enhydra.shark.xpdl.elements.Activity activity = (org.enhydra.shark.xpdl.elements.Activity) activities.get(i);
			ActivityType at = new ActivityType(activity.getName(), activity.getId());
			String p = activity.getPerformer();
			// Activities with the same performer share one list, so the order inside a list
			// follows activity order.
			if(acts.containsKey(p)) {
				acts.get(p).add(at);
			}
			else {
				List<ActivityType> list = new ArrayList<>();
				list.add(at);
			    acts.put(activity.getPerformer(), list);
			}
		}
		Participants parts = wp.getParticipants();
		for (int i=0; i<parts.size(); i++) {
			Participant range = (Participant) parts.get(i);
			String id = range.getId();
			if (!acts.containsKey(id)) {
			    acts.put(id, new ArrayList<ActivityType>());
            }
		}
		return acts;
	}

	@Override
	public List<ProcessIndex> getProcessIndexes(String processDefId) {
		List<ProcessIndex> indexes = new ArrayList<>();
		org.enhydra.shark.xpdl.elements.Package p = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess wp = p.getWorkflowProcess(processDefId);
		DataFields dfs = wp.getDataFields();
		for (int i = 0; i < dfs.size(); i++) {
			DataField df = (DataField) dfs.get(i);
			String id = df.getId();
			String name = df.getName();
			
			String dt = df.getDataType().getJavaType();
			IndexType it = IndexType.fromString(dt);
			
			ProcessIndex index = new ProcessIndex(id, name, it);
			indexes.add(index);
		}
		
		return indexes;
	}
	
	@Override
	@Transactional
	public List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessDocumentClass.class);
		dc.add(Restrictions.eq("processDefId", processDefId));
		// Returns every document class link stored for the definition id; an unknown id gives an
		// empty list.
		return procDefDocClassDao.findByCriteria(dc);
	}


	@Override
	@Transactional
	public ProcessDocumentClass addDocClassToProcess(String processDefId, DocumentClass docClass) {
		// Creates a new link row on every call, so adding the same class twice stores two links.
		ProcessDocumentClass pddc = new ProcessDocumentClass();
		pddc.setProcessDefId(processDefId);
		pddc.setDocclass(docClass);
		procDefDocClassDao.save(pddc);
		return pddc;
	}

	@Override
	@Transactional
	public void deleteDocClassFromProcess(Long procDocClassId) {
		// The link is loaded by its own id and then deleted through the DAO.
		ProcessDocumentClass procDefDoc = procDefDocClassDao.get(procDocClassId);
		procDefDocClassDao.delete(procDefDoc);
	}
	
	@Override
	@Transactional
	public void deleteDocClassFromAllProcesses(Long docClassId) {
		// Bulk HQL delete of every link to this document class across all definitions, run
		// directly against the database rather than through loaded entities.
		Query q = queryExecutor.createQuery("delete from ProcessDocumentClass where docclass=:docClassId");
		q.setLong("docClassId", docClassId);
		q.executeUpdate();
	}

    @Override
    public void abort(String processId) {
        // Single-process abort, which also updates Elastic for this process.
        abort(processId, false);
    }

    @Override
    public void abort(String processId, boolean group) {
        // With group set to true the Elastic update is skipped so that the caller can batch it
        // through abortGroupInElastic.
        try {
            WfProcess p = SharkUtils.getExecutionAdministration().getProcess(processId);
            String state = p.state();
            // Only processes whose state starts with "open" can be aborted. The ServiceException
            // thrown here is caught below and wrapped in the generic abort-failure message that
            // contains the process id.
            if (!state.startsWith("open")) {
                log.info("Nie można anulować procesu który nie został uruchomiony.");
                throw new ServiceException(MessageHelper.getMessage("Nie_mozna_anulowac_procesu_ktory_nie_zostal_uruchomiony"));
            }
            log.info("Aborting process.");
            p.abort();
            if(!group) {
                abortProcessAndActivitiesInElastic(processId);
            }
        } catch (Exception e) {
            throw new ServiceException(String.format(MessageHelper.getMessage("Nie_udalo_sie_anulowac_procesu"), processId), e);
        }
    }

    @Override
    public void abortGroupInElastic(List<String> processIds) {
        if(!elasticConfig.isEnabled()) {
            return;
        }
        Map<String, List<String>> activitiesMap = new HashMap<>();
        for(String processId : processIds) {
            List<Activity> activities = activityFinder.findByProcessId(processId);
            activitiesMap.put(processId, activities.stream().map(Activity::getActivityId).collect(Collectors.toList()));
        }
        activityIndexingService.indexSync(activitiesMap, true);
        processIndexingService.indexSync(processIds, true);
    }

    private void abortProcessAndActivitiesInElastic(String processId) {
        // Requires both the Elastic config and the ELASTIC_ENABLED system parameter. Each activity
        // is reindexed one call at a time before the process itself.
        if (elasticConfig.isEnabled() && SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
            List<Activity> activities = activityFinder.findByProcessId(processId);
            for(Activity activity : activities) {
                activityIndexingService.indexSync(processId, activity.getActivityId(), true, false);
            }
            processIndexingService.indexSync(processId, true);
        }
    }

	@Override
	public List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds) {
		// Delegates directly to ProcessTypeService with the same list.
		return processTypeService.getProcessTypesForProcessDefIds(processDefIds);
	}

}
