package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.util.UserActivityMapper;
import com.valdador.pwfl.workflow.process.ProcessData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Generated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Primary
@Service("activityFinder")
public class ActivityFinderImpl extends BaseFinderImpl<Activity, Long, ActivityDao> implements ActivityFinder {

	@Generated
    private static final Logger log = LoggerFactory.getLogger(ActivityFinderImpl.class);

    @Autowired
    private QueryExecutor queryExecutor;
    @Autowired
    private SharkTransactionManager sharkTxManager;
    @Autowired
    private UserActivityMapper userActivityMapper;

    public ActivityFinderImpl() {
        this.type = ActivityEntity.class;
    }

    @Autowired
    public void setDao(ActivityDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public List<Activity> findActivitiesAssignedToUser(String userName, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        dc.addOrder(Order.desc("lActivatedTime"));
        dc = dc.createCriteria("assignments");
        dc.add(Restrictions.eq("userName", userName));
        return queryExecutor.findByCriteria(dc);
    }

    @Override
    @Transactional
    public CountedResult<Activity> findActivitiesAssignedToUser(String userName, Integer start, Integer limit, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        DetachedCriteria dcCount = DetachedCriteria.forClass(ActivityEntity.class);
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        dc.addOrder(Order.desc("lActivatedTime"));
        dc = dc.createCriteria("assignments");
        dc.add(Restrictions.eq("userName", userName));

        dcCount = dcCount.createCriteria("assignments");
        dcCount.add(Restrictions.eq("userName", userName));
        long total = count(dcCount);

        List<Activity> list = queryExecutor.findByCriteria(dc, start, limit);

        return new CountedResult<>(total, list);
    }
    
    
    
    @Override
    @Transactional
    public CountedResult<Activity> findMobileActivitiesForUser(String userName, Integer start, Integer limit) {
    	DetachedCriteria processDataCriteria = DetachedCriteria.forClass(ProcessData.class);
    	processDataCriteria.add(Restrictions.eq("processFieldName", "allowMobile"));
    	List<ProcessData> processDataList = queryExecutor.findByCriteria(processDataCriteria);

    	// typy procesow i zadan z wylaczonym dostepem mobilnym (allowMobile = false)
		List<String> notAllowedProcessTypes = processDataList.stream()
				.filter(processData -> StringUtils.isBlank(processData.getTaskTypeName()))
				.filter(processData -> !getAllowMobileOrDefault(processData, true))
				.map(ProcessData::getProcessTypeName)
				.collect(Collectors.toList());
		Map<String, List<String>> notAllowedActivityTypes = processDataList.stream()
				.filter(processData -> StringUtils.isNotBlank(processData.getTaskTypeName()))
				.filter(processData -> !getAllowMobileOrDefault(processData, true))
				.collect(Collectors.groupingBy(ProcessData::getProcessTypeName, Collectors.mapping(ProcessData::getTaskTypeName, Collectors.toList())));
    	
		Conjunction andMobileRestriction = Restrictions.conjunction();
		if (!notAllowedProcessTypes.isEmpty()) {
			andMobileRestriction.add(Restrictions.not(Restrictions.in("processDefObj.processDefinitionId", notAllowedProcessTypes)));
		}
		notAllowedActivityTypes.forEach((processDefId, activityDefIdList) ->  {
			for (String activityDefId:activityDefIdList) {
				Conjunction andTask = Restrictions.conjunction();
				andTask.add(Restrictions.eq("processDefObj.processDefinitionId", processDefId));
				andTask.add(Restrictions.eq("activityDefinitionId",activityDefId));
				andMobileRestriction.add(Restrictions.not(andTask));
			}
		});
    	
    	
    	DetachedCriteria activityCriteria = DetachedCriteria.forClass(ActivityEntity.class);
    	activityCriteria.setFetchMode("process", FetchMode.JOIN);
        activityCriteria.setFetchMode("process.processDefinition", FetchMode.JOIN);
        activityCriteria.addOrder(Order.desc("lActivatedTime"));
        activityCriteria.createAlias("assignments", "assignmentsObj");
        activityCriteria.add(Restrictions.eq("assignmentsObj.userName", userName));
        if (!notAllowedProcessTypes.isEmpty() || !notAllowedActivityTypes.isEmpty()) {
        	activityCriteria.createAlias("process", "processObj");
            activityCriteria.createAlias("processObj.processDefinition", "processDefObj");
            activityCriteria.add(andMobileRestriction);
        }
        
        List<Activity> list = queryExecutor.findByCriteria(activityCriteria, start, limit);
        long total =  0;
        return new CountedResult<>(total, list);
    }
    
    private boolean getAllowMobileOrDefault(ProcessData processData, boolean defaultValue) {
    	String allowMobileTextValue = processData.getProcessFieldValue();
    	return StringUtils.isNotBlank(allowMobileTextValue) ? Boolean.parseBoolean(allowMobileTextValue) : defaultValue;
    }

    // kolumna sortowania trafia bezposrednio do SQL, wiec dopuszczamy tylko identyfikatory
    private static void validateSortBy(String sortBy) {
        if (sortBy != null && !sortBy.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            throw new IllegalArgumentException("Invalid sort column: " + sortBy);
        }
    }
    
    @Override
	@Transactional
	public List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		dc.addOrder(Order.desc("lActivatedTime"));

		dc = dc.createAlias("assignments", "assignments");
		dc.add(Restrictions.eq("assignments.userName", userName));

		dc = dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));

		return queryExecutor.findByCriteria(dc);
	}
    
    @Override
	public List<Activity> findActivitiesAssignedToUserFromSubprocessesByProcess(String userName, String processId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		dc.addOrder(Order.desc("lActivatedTime"));

		dc = dc.createAlias("assignments", "assignments");
		dc.add(Restrictions.eq("assignments.userName", userName));

		dc = dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.activityRequesterProcessId", processId));
		

		return queryExecutor.findByCriteria(dc);
	}


    @Override
    @Transactional
    public Activity getActivity(String processId, String activityId, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("activityId", activityId));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        List<Activity> activities = findByCriteria(dc);
        if (activities != null && !activities.isEmpty()) {
            return activities.get(0);
        }
        return null;
    }

    @Override
    @Transactional
    public Optional<Activity> findActivity(String processId, String activityId, String... joins) {
        return Optional.ofNullable(getActivity(processId, activityId, joins));
    }

    @Override
    public List<Activity> findClosedActivities(String processId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("processId", processId));
        dc.addOrder(Order.asc("lActivatedTime"));

        dc = dc.createCriteria("activityState");
        dc.add(Restrictions.like("name", "closed%"));

        return this.queryExecutor.findByCriteria(dc);
    }

    @Override
    @Transactional
    public List<Activity> findOpenedActivities(String processId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("processId", processId));
        
        dc = dc.createCriteria("activityState");
        dc.add(Restrictions.like("name", "open%"));

        return this.queryExecutor.findByCriteria(dc);
    }

    /**
     * {@inheritDoc} Znajduje aktywności zainicjowane po wskazanej; dla otwartej aktywności zwraca pustą listę
     *
     * @param processId procesId szukanych takży
     * @param activityId id szukanej aktywności
     * @return listę aktywności
     */
    @Override
    @Transactional
    public List<Activity> findNextActivities(String processId, String activityId) {
        Activity prev = getActivity(processId, activityId);
        if (prev.isOpen()) {
            return new ArrayList<>();
        }

        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("processId", processId));
        dc.add(Restrictions.gt("lActivatedTime", prev.getCreatedTime().getTime()));

        return findByCriteria(dc);
    }

    @Override
    @Transactional
    public List<Activity> findByProcessId(String processId, String... joins) {
        return findByProcessIds(Collections.singletonList(processId), joins);
    }

    @Override
    @Transactional
    public List<Activity> findByProcessIds(List<String> processIds, String... joins) {
        DetachedCriteria criteria = DetachedCriteria.forClass(ActivityEntity.class);
        criteria.add(Restrictions.in("processId", processIds));

        for (String join : joins) {
            criteria.setFetchMode(join, FetchMode.JOIN);
        }

        return findByCriteria(criteria);
    }

    @Override
    @SharkTransactional
    public Activity findLastActivity(String processId) {
        TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        return tt.execute(new TransactionCallback<Activity>() {
            public Activity doInTransaction(TransactionStatus status) {
                try {
                    List<String> activitiesToIgnore = findActivitiesIdByType(processId, 0);
                    return findByProcessId(processId).stream()
                            .filter(activity -> !activitiesToIgnore.contains(activity.getActivityDefinitionId()))
                            .max(Comparator.comparing(Activity::getObjectId)).orElse(null);
                } catch (Exception e) {
                    throw new ServiceException(e);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     * Wyszukuje ostatnią otwartą akywność.
     * @param processId procesId
     * @return ostatnia otwarta akywność
     */
    @Override
    public Activity findLastOpenActivity(String processId) {
        return TransactionWrapper.get().doInSharkTransaction(sharkTransaction -> {
            try {
                List<String> activitiesToIgnore = findActivitiesIdByType(processId, 0);
                return findOpenedActivities(processId)
                        .stream()
                        .filter(activity -> !activitiesToIgnore.contains(activity.getActivityDefinitionId()))
                        .max(Comparator.comparing(Activity::getObjectId))
                        .orElse(null);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        });
    }

    @Override
    @SharkTransactional
    public Activity findLastActivityOfType(String processId, String activityDefinitionId) {
        if (activityDefinitionId == null || processId == null) {
            return null;
        }
        TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        return tt.execute(status -> {
            try {
                List<String> activitiesToIgnore = findActivitiesIdByType(processId, 0);
                return findByProcessId(processId).stream()
                        .filter(activity ->  !activitiesToIgnore.contains(activity.getActivityDefinitionId())
                                && activity.getActivityDefinitionId().equals(activityDefinitionId))
                        .max(Comparator.comparing(Activity::getObjectId))
                        .orElse(null);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
        });
    }

    private List<String> findActivitiesIdByType(String processId, int activityType) throws Exception {
        List<String> result = new ArrayList<>();

        SharkTransaction transaction = sharkTxManager.getSharkTransaction();
        String processDefId = SharkFunctions.getProcessDefId(transaction, processId);
        WorkflowProcess wfProcess = XpdlPackageManager.getInstance()
                .getPackageByProcessId(transaction, processId)
                .getWorkflowProcesses()
                .getWorkflowProcess(processDefId);

        Activities activities = wfProcess.getActivities();
        if (activities != null) {
            for (int i = 0; i < activities.size(); i++) {
                org.enhydra.shark.xpdl.elements.Activity activity = (org.enhydra.shark.xpdl.elements.Activity) activities.get(i);
                if (activity.getActivityType() == activityType) {
                    result.add(activity.getId());
                }
            }
        }
        return result;
    }

    @Override
    @Transactional
    public CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("resourceId", userName));

        dc = dc.createAlias("activityState", "activityState");
        dc.add(Restrictions.like("activityState.name", "closed%"));

        // dane dla wszystkich
        long count = count(dc);

        // dla pojedynczej "strony"
        dc.setProjection(null);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        dc.addOrder(Order.desc("lLastStateTime"));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        List<Activity> activities = findByCriteria(dc, start, limit);

        return new CountedResult<>(count, activities);
    }

    @Override
    @Transactional
    public List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("resourceId", userName));

        dc = dc.createAlias("activityState", "activityState");
        dc.add(Restrictions.like("activityState.name", "closed%"));
        dc = dc.createAlias("process", "process");
        dc.add(Restrictions.eq("process.processId", processId));
        
        
        dc.setProjection(null);
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        dc.addOrder(Order.desc("lLastStateTime"));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }

        return queryExecutor.findByCriteria(dc);
    }

    @Override
    @Transactional
    public Activity findPreviousActivity(String processId, String activityId) {
        log.info("Wyszukuję poprzednie zadanie dla zadania [{}] w procesie [{}]", activityId, processId);
        Activity curr = getActivity(processId, activityId);

        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("processId", processId));
        dc.add(Restrictions.ne("activityId", activityId));
        dc.add(Restrictions.le("lLastStateTime", curr.getCreatedTime().getTime()));
        dc.addOrder(Order.desc("lLastStateTime"));
        List<Activity> previousActivities = findByCriteria(dc, 0, 1);

        if (previousActivities.isEmpty()) {
            log.info("Nie znaleziono poprzedniego zadania dla zadania [{}] w procesie [{}]", activityId, processId);
            return null;
        } else {
            Activity previousActivity = previousActivities.get(0);
            log.info("Znaleziono poprzednie zadanie [{}] dla zadanie [{}] w procesie [{}]", previousActivity.getActivityId(), activityId, processId);
            return previousActivity;
        }
    }

    @Override
    @Transactional
    public CountedResult<UserActivity> findActivitiesAssignedToUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit,
                                                                                         String sortBy, SortDirection sortDirection) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT activities.processid as processId, " +
                "COALESCE(pm_process_translation.name, processes.name) as processName, " +
                "COALESCE(pm_process_translation.description, processes.description) as processDescription, " +
                "processdefinitions.processdefinitionid as processDefinitionId, activities.id as activityId, " +
                "COALESCE(pm_activity_translation.name, activities.name) as activityName, " +
                "activities.activated as activityDate, activitystates.name as activityState, " +
                "activities.activitydefinitionid as activityDefinitionId, " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " - deadlines.timelimit as deadline, " +
                NativeDatabase.getImplementation().getCommaSeperatedResourcesAssignedToActivity() + ", " +
                NativeDatabase.getImplementation().getSemicolonSeperatedDelegatesOfActivity() + ", " +
                NativeDatabase.getImplementation().getActivatedGreaterThanMinTime("minTime") + " as isNew " +
                "FROM activities " + noLock + "JOIN activitystates " + noLock +
                "ON activitystates." + objectIdColumnName + " = activities.state JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id " +
                "LEFT JOIN pm_process_translation " + noLock + "ON pm_process_translation.processid = processes.id AND pm_process_translation.language = :language " +
                "LEFT JOIN pm_activity_translation " + noLock + "ON pm_activity_translation.packageid = processdefinitions.packageid " +
                "AND pm_activity_translation.processdefid = processdefinitions.processdefinitionid AND pm_activity_translation.activitydefid = activities.activitydefinitionid AND pm_activity_translation.language = :language " +
                "LEFT JOIN (SELECT activity, MIN(" + objectIdColumnName + ") AS objectid, MIN(timelimit) AS min_timelimit FROM deadlines " + noLock + "GROUP BY activity) oldest_deadline " +
                "ON oldest_deadline.activity = activities." + objectIdColumnName + " " +
                "LEFT JOIN deadlines " + noLock + "ON deadlines." + objectIdColumnName + "= oldest_deadline.objectid " +
                "LEFT JOIN pm_activity_status " + noLock + "ON pm_activity_status.process_id = assignmentstable.activityprocessid AND pm_activity_status.activity_id = assignmentstable.activityid " +
                "WHERE assignmentstable.resourceid = :userName AND (pm_activity_status.status_is_newest IS NULL OR pm_activity_status.status_is_newest=:isNewest) AND (pm_activity_status.status_type IS NULL OR pm_activity_status.status_type <> :processing) ");

        long minTime = DateTime.now().minusMinutes(SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES).intValue()).getMillis();
        String language = LocaleContextHolder.getLocale().getLanguage();
        parameters.put("minTime", minTime);
        parameters.put("language", language);
        parameters.put("userName", userName);
        parameters.put("isNewest",true);
        parameters.put("processing", ActivityStatusType.PROCESSING.getStatusCode());
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            query.append("AND activities.state in (:activityStates) ");
            parametersList.put("activityStates", activityStateIds.toArray(new Long[0]));
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            query.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            parametersList.put("processDefinitionIds", processDefinitionIds.toArray(new String[0]));
        }
        validateSortBy(sortBy);
        String orderBy = String.format("ORDER BY %s %s", sortBy, sortDirection.name());
        if (!orderBy.toLowerCase().contains("activityid")) {
            orderBy += ", activityId DESC";
        }
        query.append(orderBy);
        scalars.put("processId", StandardBasicTypes.STRING);
        scalars.put("processName", StandardBasicTypes.STRING);
        scalars.put("processDescription", StandardBasicTypes.STRING);
        scalars.put("processDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityId", StandardBasicTypes.STRING);
        scalars.put("activityDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityName", StandardBasicTypes.STRING);
        scalars.put("activityDate", StandardBasicTypes.BIG_INTEGER);
        scalars.put("activityState", StandardBasicTypes.STRING);
        scalars.put("deadline", StandardBasicTypes.LONG);
        scalars.put("assignees", StandardBasicTypes.STRING);
        scalars.put("delegates", StandardBasicTypes.STRING);
        scalars.put("isNew", StandardBasicTypes.BOOLEAN);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        List<UserActivity> result = parametersQuery.list(UserActivityQueryResult.class, start, limit)
                .stream()
                .map(userActivityMapper::toUserActivity)
                .collect(Collectors.toList());

        long total = countActivitiesAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds);
        return new CountedResult<>(total, result);
    }

    @Override
    @Transactional
    public CountedResult<UserActivity> findNewActivitiesAssignedToUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit,
                                                                                            String sortBy, SortDirection sortDirection) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT activities.processid as processId, " +
                "COALESCE(pm_process_translation.name, processes.name) as processName, " +
                "COALESCE(pm_process_translation.description, processes.description) as processDescription, " +
                "processdefinitions.processdefinitionid as processDefinitionId, activities.id as activityId, " +
                "COALESCE(pm_activity_translation.name, activities.name) as activityName, " +
                "activities.activated as activityDate, activitystates.name as activityState, " +
                "activities.activitydefinitionid as activityDefinitionId, " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " - deadlines.timelimit as deadline, " +
                NativeDatabase.getImplementation().getCommaSeperatedResourcesAssignedToActivity() + ", " +
                NativeDatabase.getImplementation().getSemicolonSeperatedDelegatesOfActivity() + ", " +
                NativeDatabase.getImplementation().getActivatedGreaterThanMinTime("minTime") + " as isNew " +
                "FROM activities " + noLock + "JOIN activitystates " + noLock +
                "ON activitystates." + objectIdColumnName + " = activities.state JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id " +
                "LEFT JOIN pm_process_translation " + noLock + "ON pm_process_translation.processid = processes.id AND pm_process_translation.language = :language " +
                "LEFT JOIN pm_activity_translation " + noLock + "ON pm_activity_translation.packageid = processdefinitions.packageid " +
                "AND pm_activity_translation.processdefid = processdefinitions.processdefinitionid AND pm_activity_translation.activitydefid = activities.activitydefinitionid AND pm_activity_translation.language = :language " +
                "LEFT JOIN (SELECT activity, MIN(" + objectIdColumnName + ") AS objectid, MIN(timelimit) AS min_timelimit FROM deadlines " + noLock + "GROUP BY activity) oldest_deadline " +
                "ON oldest_deadline.activity = activities." + objectIdColumnName + " " +
                "LEFT JOIN deadlines " + noLock + "ON deadlines." + objectIdColumnName + "= oldest_deadline.objectid " +
                "LEFT JOIN pm_activity_status " + noLock + "ON pm_activity_status.process_id = assignmentstable.activityprocessid AND pm_activity_status.activity_id = assignmentstable.activityid " +
                "WHERE assignmentstable.resourceid = :userName AND (pm_activity_status.status_is_newest IS NULL OR pm_activity_status.status_is_newest = :isNewest) AND (pm_activity_status.status_type IS NULL OR pm_activity_status.status_type <> :processing) AND activities.activated > :minTime ");

        long minTime = DateTime.now().minusMinutes(SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES).intValue()).getMillis();
        String language = LocaleContextHolder.getLocale().getLanguage();
        parameters.put("minTime", minTime);
        parameters.put("language", language);
        parameters.put("userName", userName);
        parameters.put("isNewest",true);
        parameters.put("processing", ActivityStatusType.PROCESSING.getStatusCode());
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            query.append("AND activities.state in (:activityStates) ");
            parametersList.put("activityStates", activityStateIds.toArray(new Long[0]));
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            query.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            parametersList.put("processDefinitionIds", processDefinitionIds.toArray(new String[0]));
        }
        validateSortBy(sortBy);
        String orderBy = String.format("ORDER BY %s %s", sortBy, sortDirection.name());
        if (!orderBy.toLowerCase().contains("activityid")) {
            orderBy += ", activityId DESC";
        }
        query.append(orderBy);
        scalars.put("processId", StandardBasicTypes.STRING);
        scalars.put("processName", StandardBasicTypes.STRING);
        scalars.put("processDescription", StandardBasicTypes.STRING);
        scalars.put("processDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityId", StandardBasicTypes.STRING);
        scalars.put("activityDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityName", StandardBasicTypes.STRING);
        scalars.put("activityDate", StandardBasicTypes.BIG_INTEGER);
        scalars.put("activityState", StandardBasicTypes.STRING);
        scalars.put("deadline", StandardBasicTypes.LONG);
        scalars.put("assignees", StandardBasicTypes.STRING);
        scalars.put("delegates", StandardBasicTypes.STRING);
        scalars.put("isNew", StandardBasicTypes.BOOLEAN);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        List<UserActivity> result = parametersQuery.list(UserActivityQueryResult.class, start, limit)
                .stream()
                .map(userActivityMapper::toUserActivity)
                .collect(Collectors.toList());

        long total = countNewActivitiesAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds);
        return new CountedResult<>(total, result);
    }

    @Override
    @Transactional
    public CountedResult<UserActivity> findActivitiesInSubstitutionForUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start, Integer limit,
                                                                                                String sortBy, SortDirection sortDirection) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT activities.processid as processId, " +
                "COALESCE(pm_process_translation.name, processes.name) as processName, " +
                "COALESCE(pm_process_translation.description, processes.description) as processDescription, " +
                "processdefinitions.processdefinitionid as processDefinitionId, activities.id as activityId, " +
                "COALESCE(pm_activity_translation.name, activities.name) as activityName, " +
                "activities.activated as activityDate, activitystates.name as activityState, " +
                "activities.activitydefinitionid as activityDefinitionId, " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " - deadlines.timelimit as deadline, " +
                NativeDatabase.getImplementation().getCommaSeperatedResourcesAssignedToActivity() + ", " +
                NativeDatabase.getImplementation().getSemicolonSeperatedDelegatesOfActivity() + ", " +
                NativeDatabase.getImplementation().getActivatedGreaterThanMinTime("minTime") + " as isNew " +
                "FROM activities " + noLock + "JOIN activitystates " + noLock +
                "ON activitystates." + objectIdColumnName + " = activities.state JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id " +
                "LEFT JOIN pm_process_translation " + noLock + "ON pm_process_translation.processid = processes.id AND pm_process_translation.language = :language " +
                "LEFT JOIN pm_activity_translation " + noLock + "ON pm_activity_translation.packageid = processdefinitions.packageid " +
                "AND pm_activity_translation.processdefid = processdefinitions.processdefinitionid AND pm_activity_translation.activitydefid = activities.activitydefinitionid AND pm_activity_translation.language = :language " +
                "JOIN pm_delegatedactivities " + noLock + "ON pm_delegatedactivities.activityid = activities.id AND pm_delegatedactivities.delegateduser = :userName " +
                "LEFT JOIN (SELECT activity, MIN(" + objectIdColumnName + ") AS objectid, MIN(timelimit) AS min_timelimit FROM deadlines " + noLock + "GROUP BY activity) oldest_deadline " +
                "ON oldest_deadline.activity = activities." + objectIdColumnName + " " +
                "LEFT JOIN deadlines " + noLock + "ON deadlines." + objectIdColumnName + "= oldest_deadline.objectid " +
                "LEFT JOIN pm_activity_status " + noLock + "ON pm_activity_status.process_id = assignmentstable.activityprocessid AND pm_activity_status.activity_id = assignmentstable.activityid " +
                "WHERE assignmentstable.resourceid = :userName AND (pm_activity_status.status_is_newest IS NULL OR pm_activity_status.status_is_newest=:isNewest) AND (pm_activity_status.status_type IS NULL OR pm_activity_status.status_type <> :processing) ");

        long minTime = DateTime.now().minusMinutes(SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES).intValue()).getMillis();
        String language = LocaleContextHolder.getLocale().getLanguage();
        parameters.put("minTime", minTime);
        parameters.put("language", language);
        parameters.put("userName", userName);
        parameters.put("isNewest",true);
        parameters.put("processing", ActivityStatusType.PROCESSING.getStatusCode());
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            query.append("AND activities.state in (:activityStates) ");
            parametersList.put("activityStates", activityStateIds.toArray(new Long[0]));
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            query.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            parametersList.put("processDefinitionIds", processDefinitionIds.toArray(new String[0]));
        }
        validateSortBy(sortBy);
        String orderBy = String.format("ORDER BY %s %s", sortBy, sortDirection.name());
        if (!orderBy.toLowerCase().contains("activityid")) {
            orderBy += ", activityId DESC";
        }
        query.append(orderBy);
        scalars.put("processId", StandardBasicTypes.STRING);
        scalars.put("processName", StandardBasicTypes.STRING);
        scalars.put("processDescription", StandardBasicTypes.STRING);
        scalars.put("processDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityId", StandardBasicTypes.STRING);
        scalars.put("activityDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityName", StandardBasicTypes.STRING);
        scalars.put("activityDate", StandardBasicTypes.BIG_INTEGER);
        scalars.put("activityState", StandardBasicTypes.STRING);
        scalars.put("deadline", StandardBasicTypes.LONG);
        scalars.put("assignees", StandardBasicTypes.STRING);
        scalars.put("delegates", StandardBasicTypes.STRING);
        scalars.put("isNew", StandardBasicTypes.BOOLEAN);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        List<UserActivity> result = parametersQuery.list(UserActivityQueryResult.class, start, limit)
                .stream()
                .map(userActivityMapper::toUserActivity)
                .collect(Collectors.toList());

        long total = countActivitiesInSubstitutionForUserForProcessDefinitions(userName, activityStates, processDefinitionIds);
        return new CountedResult<>(total, result);
    }

    @Override
    @Transactional
    public CountedResult<UserActivity> findActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds, Integer start,
                                                                                                             Integer limit, String sortBy, SortDirection sortDirection) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT activities.processid as processId, " +
                "COALESCE(pm_process_translation.name, processes.name) as processName, " +
                "COALESCE(pm_process_translation.description, processes.description) as processDescription, " +
                "processdefinitions.processdefinitionid as processDefinitionId, activities.id as activityId, " +
                "COALESCE(pm_activity_translation.name, activities.name) as activityName, " +
                "activities.activated as activityDate, activitystates.name as activityState, " +
                "activities.activitydefinitionid as activityDefinitionId, " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " - deadlines.timelimit as deadline, " +
                NativeDatabase.getImplementation().getCommaSeperatedResourcesAssignedToActivity() + ", " +
                NativeDatabase.getImplementation().getSemicolonSeperatedDelegatesOfActivity() + ", " +
                NativeDatabase.getImplementation().getActivatedGreaterThanMinTime("minTime") + " as isNew " +
                "FROM activities " + noLock + "JOIN activitystates " + noLock +
                "ON activitystates." + objectIdColumnName + " = activities.state JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id " +
                "LEFT JOIN pm_process_translation " + noLock + "ON pm_process_translation.processid = processes.id AND pm_process_translation.language = :language " +
                "LEFT JOIN pm_activity_translation " + noLock + "ON pm_activity_translation.packageid = processdefinitions.packageid " +
                "AND pm_activity_translation.processdefid = processdefinitions.processdefinitionid AND pm_activity_translation.activitydefid = activities.activitydefinitionid AND pm_activity_translation.language = :language " +
                "JOIN (SELECT activity, MIN(" + objectIdColumnName + ") AS objectid, MIN(timelimit) AS min_timelimit FROM deadlines " + noLock + "GROUP BY activity) oldest_deadline " +
                "ON oldest_deadline.activity = activities." + objectIdColumnName + " AND " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " - oldest_deadline.min_timelimit > 0 " +
                "JOIN deadlines " + noLock + "ON deadlines." + objectIdColumnName + " = oldest_deadline.objectid " +
                "LEFT JOIN pm_activity_status " + noLock + "ON pm_activity_status.process_id = assignmentstable.activityprocessid AND pm_activity_status.activity_id = assignmentstable.activityid " +
                "WHERE assignmentstable.resourceid = :userName AND (pm_activity_status.status_is_newest IS NULL OR pm_activity_status.status_is_newest=:isNewest) AND (pm_activity_status.status_type IS NULL OR pm_activity_status.status_type <> :processing) ");

        long minTime = DateTime.now().minusMinutes(SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES).intValue()).getMillis();
        String language = LocaleContextHolder.getLocale().getLanguage();
        parameters.put("minTime", minTime);
        parameters.put("language", language);
        parameters.put("userName", userName);
        parameters.put("isNewest",true);
        parameters.put("processing", ActivityStatusType.PROCESSING.getStatusCode());
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            query.append("AND activities.state in (:activityStates) ");
            parametersList.put("activityStates", activityStateIds.toArray(new Long[0]));
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            query.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            parametersList.put("processDefinitionIds", processDefinitionIds.toArray(new String[0]));
        }
        validateSortBy(sortBy);
        String orderBy = String.format("ORDER BY %s %s", sortBy, sortDirection.name());
        if (!orderBy.toLowerCase().contains("activityid")) {
            orderBy += ", activityId DESC";
        }
        query.append(orderBy);
        scalars.put("processId", StandardBasicTypes.STRING);
        scalars.put("processName", StandardBasicTypes.STRING);
        scalars.put("processDescription", StandardBasicTypes.STRING);
        scalars.put("processDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityId", StandardBasicTypes.STRING);
        scalars.put("activityDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityName", StandardBasicTypes.STRING);
        scalars.put("activityDate", StandardBasicTypes.BIG_INTEGER);
        scalars.put("activityState", StandardBasicTypes.STRING);
        scalars.put("deadline", StandardBasicTypes.LONG);
        scalars.put("assignees", StandardBasicTypes.STRING);
        scalars.put("delegates", StandardBasicTypes.STRING);
        scalars.put("isNew", StandardBasicTypes.BOOLEAN);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        List<UserActivity> result = parametersQuery.list(UserActivityQueryResult.class, start, limit)
                .stream()
                .map(userActivityMapper::toUserActivity)
                .collect(Collectors.toList());

        long total = countActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(userName, activityStates, processDefinitionIds);
        return new CountedResult<>(total, result);
    }

    @Override
    @Transactional
    public CountedResult<FinishedUserActivity> findFinishedActivitiesForUserForProcessDefinitions(String userName, ActivityStatusType activityStatus, List<String> processDefinitionIds, Integer start, Integer limit,
                                                                                                  String sortBy, SortDirection sortDirection) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT pm_activity_status.process_id AS processId, " +
                "COALESCE(pm_process_translation.name, processes.name) AS processName, " +
                "COALESCE(pm_process_translation.description, processes.description) AS processDescription, " +
                "processdefinitions.processdefinitionid as processDefinitionId, pm_activity_status.activity_id AS activityId, " +
                "COALESCE(pm_activity_translation.name, activities.name) as activityName, " +
                "pm_activity_status.status_date AS activityDate, pm_activity_status.status_type AS activityStatus, " +
                "activities.activitydefinitionid as activityDefinitionId " +
                "FROM pm_activity_status " + noLock + "JOIN activities " + noLock +
                "ON activities.id = pm_activity_status.activity_id JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition " +
                "LEFT JOIN pm_process_translation " + noLock + "ON pm_process_translation.processid = processes.id AND pm_process_translation.language = :language " +
                "LEFT JOIN pm_activity_translation " + noLock + "ON pm_activity_translation.packageid = processdefinitions.packageid " +
                "AND pm_activity_translation.processdefid = processdefinitions.processdefinitionid AND pm_activity_translation.activitydefid = activities.activitydefinitionid AND pm_activity_translation.language = :language " +
                "WHERE pm_activity_status.status_author = :userName AND pm_activity_status.status_is_newest = :isNewest ");

        String language = LocaleContextHolder.getLocale().getLanguage();
        parameters.put("language", language);
        parameters.put("userName", userName);
        parameters.put("isNewest", true);
        if (activityStatus != null) {
            query.append("AND pm_activity_status.status_type = :activityStatusType ");
            parameters.put("activityStatusType", activityStatus.getStatusCode());
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            query.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            parametersList.put("processDefinitionIds", processDefinitionIds.toArray(new String[0]));
        }
        validateSortBy(sortBy);
        String orderBy = String.format("ORDER BY %s %s", sortBy, sortDirection.name());
        if (!orderBy.toLowerCase().contains("activityid")) {
            orderBy += ", activityId DESC";
        }
        query.append(orderBy);
        scalars.put("processId", StandardBasicTypes.STRING);
        scalars.put("processName", StandardBasicTypes.STRING);
        scalars.put("processDescription", StandardBasicTypes.STRING);
        scalars.put("processDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityId", StandardBasicTypes.STRING);
        scalars.put("activityDefinitionId", StandardBasicTypes.STRING);
        scalars.put("activityName", StandardBasicTypes.STRING);
        scalars.put("activityDate", StandardBasicTypes.TIMESTAMP);
        scalars.put("activityStatus", StandardBasicTypes.INTEGER);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        List<FinishedUserActivity> result = parametersQuery.list(FinishedUserActivity.class, start, limit);

        long total = countFinishedActivitiesForUserForProcessDefinitions(userName, activityStatus, processDefinitionIds);
        return new CountedResult<>(total, result);
    }

    @Override
    public List<Activity> findActivities(String processDefId, String activityDefId, List<ActivityState> states, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ActivityEntity.class);
        detachedCriteria.add(Restrictions.eq("activityDefinitionId", activityDefId));
        
        detachedCriteria = detachedCriteria.createAlias("activityState", "activityState");
        if (CollectionUtils.isNotEmpty(states)) {
            List<Long> filterStates = states.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            detachedCriteria.add(Restrictions.in("activityState.objectId", filterStates));
        }
        
        detachedCriteria = detachedCriteria.createAlias("process", "processObj");
        detachedCriteria = detachedCriteria.createAlias("processObj.processDefinition", "processDefObj");
        detachedCriteria.add(Restrictions.eq("processDefObj.processDefinitionId", processDefId));

        if (joins != null) {
        	for (String join : joins) {
                detachedCriteria.setFetchMode(join, FetchMode.JOIN);
            }
        }
        return queryExecutor.findByCriteria(detachedCriteria);
    }

    @Override
    public List<String> findProcessDefIdsForOpenActivities(String userName, List<ActivityState> activityStates) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT DISTINCT processdefinitions.processdefinitionid AS procDefId " +
                "FROM activities " + noLock + "JOIN activitystates " + noLock +
                "ON activitystates." + objectIdColumnName + " = activities.state JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id " +
                "WHERE assignmentstable.resourceid = :userName ");

        parameters.put("userName", userName);
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            query.append("AND activities.state in (:activityStates) ");
            parametersList.put("activityStates", activityStateIds.toArray(new Long[0]));
        }
        scalars.put("procDefId", StandardBasicTypes.STRING);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        return parametersQuery.list(null, null).stream().map(map -> map.get("procDefId").toString()).collect(Collectors.toList());
    }

    @Override
    public List<String> findProcessDefIdsForNewActivities(String userName, List<ActivityState> activityStates) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT DISTINCT processdefinitions.processdefinitionid AS procDefId " +
                "FROM activities " + noLock + "JOIN activitystates " + noLock +
                "ON activitystates." + objectIdColumnName + " = activities.state JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id " +
                "WHERE assignmentstable.resourceid = :userName AND activities.activated > :minTime ");

        long minTime = DateTime.now().minusMinutes(SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES).intValue()).getMillis();
        parameters.put("userName", userName);
        parameters.put("minTime", minTime);
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            query.append("AND activities.state in (:activityStates) ");
            parametersList.put("activityStates", activityStateIds.toArray(new Long[0]));
        }
        scalars.put("procDefId", StandardBasicTypes.STRING);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        return parametersQuery.list(null, null).stream().map(map -> map.get("procDefId").toString()).collect(Collectors.toList());
    }

    @Override
    public List<String> findProcessDefIdsForActivitiesInSubstitution(String userName, List<ActivityState> activityStates) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT DISTINCT processdefinitions.processdefinitionid AS procDefId " +
                "FROM activities " + noLock + "JOIN activitystates " + noLock +
                "ON activitystates." + objectIdColumnName + " = activities.state JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id JOIN pm_delegatedactivities " + noLock +
                "ON pm_delegatedactivities.activityid = activities.id and pm_delegatedactivities.delegateduser = :userName " +
                "WHERE assignmentstable.resourceid = :userName ");

        parameters.put("userName", userName);
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            query.append("AND activities.state in (:activityStates) ");
            parametersList.put("activityStates", activityStateIds.toArray(new Long[0]));
        }
        scalars.put("procDefId", StandardBasicTypes.STRING);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        return parametersQuery.list(null, null).stream().map(map -> map.get("procDefId").toString()).collect(Collectors.toList());
    }

    @Override
    public List<String> findProcessDefIdsForActivitiesWithExceededDeadline(String userName, List<ActivityState> activityStates) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT DISTINCT processdefinitions.processdefinitionid AS procDefId " +
                "FROM activities " + noLock + "JOIN activitystates " + noLock +
                "ON activitystates." + objectIdColumnName + " = activities.state JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id " +
                "JOIN deadlines " + noLock + "ON deadlines.activity = activities." +  objectIdColumnName + " AND " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " - deadlines.timelimit > 0 " +
                "WHERE assignmentstable.resourceid = :userName ");

        parameters.put("userName", userName);
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            query.append("AND activities.state in (:activityStates) ");
            parametersList.put("activityStates", activityStateIds.toArray(new Long[0]));
        }
        scalars.put("procDefId", StandardBasicTypes.STRING);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        return parametersQuery.list(null, null).stream().map(map -> map.get("procDefId").toString()).collect(Collectors.toList());
    }

    @Override
    public List<String> findProcessDefIdsForFinishedActivities(String userName, ActivityStatusType activityStatus) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Type> scalars = new HashMap<>();
        Map<String, Object> parameters = new HashMap<>();
        Map<String, Object[]> parametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder query = new StringBuilder("SELECT DISTINCT processdefinitions.processdefinitionid AS procDefId " +
                "FROM pm_activity_status " + noLock + "JOIN activities " + noLock +
                "ON activities.id = pm_activity_status.activity_id JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition " +
                "WHERE pm_activity_status.status_author = :userName AND pm_activity_status.status_is_newest = :isNewest ");

        parameters.put("userName", userName);
        parameters.put("isNewest", true);
        if (activityStatus != null) {
            query.append("AND pm_activity_status.status_type = :activityStatusType ");
            parameters.put("activityStatusType", activityStatus.getStatusCode());
        }
        scalars.put("procDefId", StandardBasicTypes.STRING);

        NamedParametersQuery parametersQuery = new NamedParametersQuery(query.toString(), scalars, parameters, parametersList);
        return parametersQuery.list(null, null).stream().map(map -> map.get("procDefId").toString()).collect(Collectors.toList());
    }

    @Override
    public long countActivitiesAssignedToUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds) {          
         
        DetachedCriteria detachedCriteriaCount = DetachedCriteria.forClass(ActivityEntity.class);        
        detachedCriteriaCount.createAlias("assignments", "assignments", JoinType.LEFT_OUTER_JOIN);
        detachedCriteriaCount.add(Restrictions.eq("assignments.userName", userName));        
                       
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());            
            detachedCriteriaCount.add(Restrictions.in("activityState.objectId", activityStateIds));
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {          
            detachedCriteriaCount.createAlias("process", "processObj");
            detachedCriteriaCount.createAlias("processObj.processDefinition", "processDefObj");           
            detachedCriteriaCount.add(Restrictions.in("processDefObj.processDefinitionId", processDefinitionIds));
        }
        return count(detachedCriteriaCount);
        
    }

    @Override
    public long countNewActivitiesAssignedToUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Object> countParameters = new HashMap<>();
        Map<String, Collection<Object>> countParametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder countQuery = new StringBuilder("SELECT activities." + objectIdColumnName + " " +
                "FROM activities " + noLock + "JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition " +
                "WHERE assignmentstable.resourceid = :userName AND activities.activated > :minTime ");

        long minTime = DateTime.now().minusMinutes(SystemProperties.getLong(DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES).intValue()).getMillis();
        countParameters.put("minTime", minTime);
        countParameters.put("userName", userName);
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            countQuery.append("AND activities.state in (:activityStates) ");
            countParametersList.put("activityStates", Arrays.asList(activityStateIds.toArray()));
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            countQuery.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            countParametersList.put("processDefinitionIds", Arrays.asList(processDefinitionIds.toArray()));
        }

        SQLBuilder countBuilder = new SQLBuilder(countQuery.toString());
        countBuilder.setParameters(countParameters);
        countBuilder.setParametersList(countParametersList);

        return queryExecutor.count(countBuilder);
    }

    @Override
    public long countActivitiesInSubstitutionForUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Object> countParameters = new HashMap<>();
        Map<String, Collection<Object>> countParametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder countQuery = new StringBuilder("SELECT activities." + objectIdColumnName + " " +
                "FROM activities " + noLock + "JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id JOIN processes " + noLock +
                "ON processes." + objectIdColumnName + "  = activities.process JOIN processdefinitions " + noLock +
                "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition " +
                "JOIN pm_delegatedactivities " + noLock + "ON pm_delegatedactivities.activityid = activities.id AND pm_delegatedactivities.delegateduser = :userName " +
                "WHERE assignmentstable.resourceid = :userName ");

        countParameters.put("userName", userName);
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            countQuery.append("AND activities.state in (:activityStates) ");
            countParametersList.put("activityStates", Arrays.asList(activityStateIds.toArray()));
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            countQuery.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            countParametersList.put("processDefinitionIds", Arrays.asList(processDefinitionIds.toArray()));
        }

        SQLBuilder countBuilder = new SQLBuilder(countQuery.toString());
        countBuilder.setParameters(countParameters);
        countBuilder.setParametersList(countParametersList);

        return queryExecutor.count(countBuilder);
    }

    @Override
    public long countActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(String userName, List<ActivityState> activityStates, List<String> processDefinitionIds) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Object> countParameters = new HashMap<>();
        Map<String, Collection<Object>> countParametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder countQuery = new StringBuilder("SELECT activities." + objectIdColumnName + " " +
                "FROM activities " + noLock + "JOIN assignmentstable " + noLock +
                "ON assignmentstable.activityId = activities.id " +
                "JOIN (SELECT activity, MIN(" + objectIdColumnName + ") AS objectid, MIN(timelimit) AS min_timelimit FROM deadlines " + noLock + "GROUP BY activity) oldest_deadline " +
                "ON oldest_deadline.activity = activities." + objectIdColumnName + " AND " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + " - oldest_deadline.min_timelimit > 0 " +
                "JOIN deadlines " + noLock + "ON deadlines." + objectIdColumnName + " = oldest_deadline.objectid " +
                "JOIN processes " + noLock + "ON processes." + objectIdColumnName + "  = activities.process " +
                "JOIN processdefinitions " + noLock + "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition " +
                "WHERE assignmentstable.resourceid = :userName ");

        countParameters.put("userName", userName);
        if (CollectionUtils.isNotEmpty(activityStates)) {
            List<Long> activityStateIds = activityStates.stream().map(ActivityState::getStateNumber).collect(Collectors.toList());
            countQuery.append("AND activities.state in (:activityStates) ");
            countParametersList.put("activityStates", Arrays.asList(activityStateIds.toArray()));
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            countQuery.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            countParametersList.put("processDefinitionIds", Arrays.asList(processDefinitionIds.toArray()));
        }

        SQLBuilder countBuilder = new SQLBuilder(countQuery.toString());
        countBuilder.setParameters(countParameters);
        countBuilder.setParametersList(countParametersList);

        return queryExecutor.count(countBuilder);
    }

    @Override
    public long countFinishedActivitiesForUserForProcessDefinitions(String userName, ActivityStatusType activityStatus, List<String> processDefinitionIds) {
        String noLock = NativeDatabase.getImplementation().getNolock();

        Map<String, Object> countParameters = new HashMap<>();
        Map<String, Collection<Object>> countParametersList = new HashMap<>();

        String objectIdColumnName = NativeDatabase.getSharkObjectIdColumnName();
        StringBuilder countQuery;
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            countQuery = new StringBuilder("SELECT pm_activity_status.status_id FROM pm_activity_status " + noLock +
                    "JOIN processes " + noLock + "ON processes.id = pm_activity_status.process_id " +
                    "JOIN processdefinitions " + noLock + "ON processdefinitions." + objectIdColumnName + " = processes.processdefinition " +
                    "WHERE pm_activity_status.status_author = :userName AND pm_activity_status.status_is_newest = :isNewest ");
        } else {
            countQuery = new StringBuilder("SELECT pm_activity_status.status_id FROM pm_activity_status " + noLock +
                    "WHERE pm_activity_status.status_author = :userName AND pm_activity_status.status_is_newest = :isNewest ");
        }

        countParameters.put("userName", userName);
        countParameters.put("isNewest", true);
        if (activityStatus != null) {
            countQuery.append("AND pm_activity_status.status_type = :activityStatusType ");
            countParameters.put("activityStatusType", activityStatus.getStatusCode());
        }
        if (CollectionUtils.isNotEmpty(processDefinitionIds)) {
            countQuery.append("AND processdefinitions.processdefinitionid in (:processDefinitionIds) ");
            countParametersList.put("processDefinitionIds", Arrays.asList(processDefinitionIds.toArray()));
        }

        SQLBuilder countBuilder = new SQLBuilder(countQuery.toString());
        countBuilder.setParameters(countParameters);
        countBuilder.setParametersList(countParametersList);

        return queryExecutor.count(countBuilder);
    }

    /**
     * {@inheritDoc} Znajduje poprzedzające aktywności, czyli takie, których ostatnia zmiana stanu nastąpiła nie później niż utworzenie wskazanej
     *
     * @param processId procesId szukanych takży
     * @param activityId id szukanej aktywności
     * @return listę aktywności
     */
    @Override
    @Transactional
    public List<Activity> findPreviousActivities(String processId, String activityId) {
        log.info("Wyszukuję poprzednie zadania dla zadania [{}] w procesie [{}]", activityId, processId);
        Activity curr = getActivity(processId, activityId);

        DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
        dc.add(Restrictions.eq("processId", processId));
        dc.add(Restrictions.ne("activityId", activityId));
        dc.add(Restrictions.le("lLastStateTime", curr.getCreatedTime().getTime()));
        dc.addOrder(Order.desc("lLastStateTime"));

        return findByCriteria(dc);
    }
}
