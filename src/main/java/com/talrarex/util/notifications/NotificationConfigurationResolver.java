/*
 * Builds the text of one notification for a workflow process and activity. getConfiguration loads
 * the template row for the process definition and current language, falling back to the default
 * row. getString picks the template for the notification type. resolve then swaps each ${name}
 * placeholder for a meta value or a formatted process variable. getString must run before resolve
 * and its helpers, because it fills wfActivity, wfProcess, processContext and
 * notificationConfiguration, which they all read. When the optional processesWithActivities map is
 * given, assignee lookup for meta_users_delivered is limited to the listed processes and
 * activities.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.notifications.NotificationConfiguration;
import com.talrarex.database.notifications.NotificationConfigurationDAO;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.variable.format.ValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.util.MultiValueMap;

@Slf4j
public class NotificationConfigurationResolver {

    private static DisplayValueBuilder displayValueBuilder = SpringContext.getBean(DisplayValueBuilder.class);

    /**
     * Set by getString on each call and read by resolve and getMetaVariable; null until getString
     * has run.
     */
    private NotificationConfiguration notificationConfiguration;
    private Map<String, Object> processContext;

    @Getter
    @Setter
    private Map<String, Object> userNames;
    private String processId;
    private String activityId;
    private String typeOfNotification;
    private MessageSourceAccessor messageSource;
    private I18Nxpdl xpdl;
    private WfProcess wfProcess;
    private WfActivity wfActivity;

    /**
     * Keyed by process id, each entry holding activity keys compared with WfActivity.key; null
     * makes getAssigments scan all not-started activities of this resolver's own process instead.
     */
    private MultiValueMap<String, String> processesWithActivities;

    public NotificationConfigurationResolver(String processId, String activityId, String typeOfNotification, MessageSourceAccessor messageSource, I18Nxpdl xpdl) throws TransactionException, BaseException, ConnectFailed, NotConnected {
        // Passing null for the map makes meta_users_delivered look only at this process's
        // not-started activities.
        this(processId, activityId, typeOfNotification, messageSource, xpdl, null);
    }

    public NotificationConfigurationResolver(String processId, String activityId,
            String typeOfNotification, MessageSourceAccessor messageSource, I18Nxpdl xpdl, MultiValueMap<String, String> processesWithActivities) throws TransactionException, BaseException, ConnectFailed, NotConnected {
        super();
        this.processId = processId;
        this.activityId = activityId;
        this.typeOfNotification = typeOfNotification;
        this.messageSource = messageSource;
        this.xpdl = xpdl;
        this.processesWithActivities = processesWithActivities;
    }

    /**
     * Looks up by processDefId and lang, and if nothing matches retries with processDefId
     * "default_configuration" and the same lang. The first row of the result is returned. If the
     * default lookup is also empty, list.get(0) throws IndexOutOfBoundsException after the commit.
     */
    public static NotificationConfiguration getConfiguration(String processDefId, String lang){
    	Transaction transaction = null;
        try {
            // otworz sesje hibernate
            Session session = HibernateUtil.getSession();
            // rozpocznij transakcje
            transaction = session.beginTransaction();

            // Only processDefId and lang are set on this entity before it is handed to the DAO as
            // the lookup criteria.
            NotificationConfiguration nc = new NotificationConfiguration();
            nc.setProcessDefId(processDefId);
            nc.setLang(lang);
            
            List<NotificationConfiguration> list = NotificationConfigurationDAO.get(session, nc, 0, 0);
            if (list.size() == 0) {
            	// The language stays the same, so a default row must exist for each language that
            	// callers use.
            	nc.setProcessDefId("default_configuration");
            	list = NotificationConfigurationDAO.get(session, nc, 0, 0);
            }
            // The transaction is committed before the row is read, so the returned entity is used
            // outside it.
            transaction.commit();
            return list.get(0);
        } catch (HibernateException ex) {
            // The transaction is null if getSession or beginTransaction threw. The rollback is then
            // skipped, so the original HibernateException is rethrown.
            try {
                if (transaction != null) {
                    transaction.rollback();
                }

            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
            throw ex;
        }
    }

    /**
     * Loads the activity, the process and its variable context first, because resolve and
     * getMetaVariable read those fields. The language comes from the Locale bound to the current
     * thread by Spring's LocaleContextHolder. Only "activityEnd", "processEnd" and
     * "activityDelivered" are accepted; the last one reads getActivityDeliver. Any other type
     * throws a RuntimeException with no message.
     */
    public String getString(SharkTransaction tx) throws Exception {
        wfActivity = SharkFunctions.getWfActivity(tx, processId, activityId);
        wfProcess = SharkFunctions.getWfProcess(tx, processId);
        processContext = SharkFunctions.GetProcessContext(tx, wfProcess);

        String processDefId = SharkFunctions.getProcessDefId(tx, processId);
        notificationConfiguration = getConfiguration(processDefId, LocaleContextHolder.getLocale().getLanguage());

        if (typeOfNotification.equals("activityEnd")) {
            return resolve(processDefId, notificationConfiguration.getActivityEnd(), tx);
        } else if (typeOfNotification.equals("processEnd")) {
            return resolve(processDefId, notificationConfiguration.getProcessEnd(), tx);
        } else if (typeOfNotification.equals("activityDelivered")) {
            return resolve(processDefId, notificationConfiguration.getActivityDeliver(), tx);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Works in two passes over the same matcher. The first pass computes a value for each
     * placeholder name and stores it in a map. The second rebuilds the text from those values. For
     * example, "Task ${meta_activityname} for ${client}" gives the names "meta_activityname" and
     * "client". A name that occurs twice is computed twice and stored under the same key. A
     * missing value becomes the "n_a" message.
     */
    private String resolve(String processDefId, String notificationMessage, SharkTransaction tx) throws BaseException, InvalidState {
        log.info("Rozwiązywanie powiadomienia: " + notificationMessage);
        Map<String, Object> replacement = new HashMap<String, Object>();
        // Matches "${", any run of characters other than "}", then "}", so "${}" yields an empty
        // name and nested braces are not supported.
        Pattern pattern = Pattern.compile("\\$\\{[^}]*\\}");
        Matcher matcher = pattern.matcher(notificationMessage);

        // Reads the wfProcess field, so getString must already have set it.
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByWfProcess(tx, wfProcess);
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
        while (matcher.find()) {
            String group = matcher.group();
            log.info("Znaleziono zmienną: " + group);
            String variableName = trimVariableName(group);
            Object variableValue;
            if (variableName.startsWith("meta_")) {
                // substring(5) drops the "meta_" prefix, so "meta_link" is looked up as "link".
                variableValue = getMetaVariable(variableName.substring(5), tx);
            } else {
                variableValue = getVariableValue(workflowProcess, variableName);
                if (variableValue != null) {
                    // Only ordinary process variables go through Jsoup with the basic safelist.
                    // Meta values such as the anchor tags from link and historylist are inserted
                    // unchanged.
                    variableValue = Jsoup.clean(variableValue.toString(), Safelist.basic());
                }
            }
            if (variableValue == null) {
                variableValue = messageSource.getMessage("n_a");
            }
            replacement.put(variableName, variableValue);
            log.info("Zamieniono: " + variableName + " na: " + variableValue);
        }
        // The original text is scanned once more and each placeholder is replaced in a single
        // pass. The value is quoted so that $ and \ are not read as group references.
        StringBuffer result = new StringBuffer();
        // The first loop consumed every match, so the matcher is rewound before the second scan
        // starts from the beginning.
        matcher.reset();
        while (matcher.find()) {
            // Each name seen here was stored in the first pass, and null values were already
            // replaced, so the map lookup always finds a value.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.get(trimVariableName(matcher.group())).toString()));
        }
        matcher.appendTail(result);
        notificationMessage = result.toString();

        return notificationMessage;
    }

    /**
     * Takes the raw value from processContext by variable id and the DataField with that id from
     * the process definition, then lets ValueFormatter turn the two into display form.
     */
    private Object getVariableValue(WorkflowProcess process, String variableId) {
        try {
            Object rawValue = processContext.get(variableId);
            final DataField dataField = process.getDataField(variableId);
            return ValueFormatter.getFormattedValue(rawValue, dataField);
        } catch (final Throwable ex) {
            throw ex;
        }
    }

    /**
     * Handles the name after "meta_". Time names give "HH:mm:ss" and day names give "yyyy-MM-dd
     * HH:mm:ss", which also includes the time. Both use the JVM default time zone. End values are
     * computed only once the activity or process state starts with "closed", and are the "n_a"
     * message until then. An unknown name throws a RuntimeException.
     */
    private Object getMetaVariable(String variableName, SharkTransaction tx) throws BaseException, InvalidState {
        if (variableName.equals("processtype")) {
            String procDefId = SharkFunctions.getProcessDefId(tx, processId);
            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
            // The translation key is built from the package id and the process definition id and
            // then resolved through the xpdl bundle.
            return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKey());
        } else if (variableName.equals("processname")) {
            return CoreTools.getProcessName(xpdl, wfProcess.name(tx), SharkFunctions.getProcessDefId(tx, processId));
        } else if (variableName.equals("activitystarttime")) {
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityStartedTime(tx, processId, activityId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(startDate);
        } else if (variableName.equals("activitystartday")) {
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityStartedTime(tx, processId, activityId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(startDate);
        } else if (variableName.equals("processstarttime")) {
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessStartedTime(tx, processId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(startDate);
        } else if (variableName.equals("processstartday")) {
            Long startTime = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessStartedTime(tx, processId);
            Date startDate = new Date(startTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(startDate);
        } else if (variableName.equals("activityendtime")) {
            // Workflow states of finished objects begin with "closed", as in closed.completed,
            // while running ones begin with "open".
            if (!wfActivity.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityFinishTime(tx, processId, activityId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(endDate);
        } else if (variableName.equals("activityendday")) {
            if (!wfActivity.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityFinishTime(tx, processId, activityId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(endDate);
        } else if (variableName.equals("processendtime")) {
            if (!wfProcess.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");
            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessFinishTime(tx, processId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(endDate);
        } else if (variableName.equals("processendday")) {
            if (!wfProcess.state(tx).startsWith("closed")) {
                return messageSource.getMessage("n_a");

            }
            Long finishTime = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessFinishTime(tx, processId);
            Date endDate = new Date(finishTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return df.format(endDate);
        } else if (variableName.equals("activityname")) {
            String procDef = SharkFunctions.getProcessDefId(tx, processId);
            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDef);
            // Unlike processname, this reads the activity definition id, so the text names the
            // activity's definition rather than the activity instance.
            String actDef = SharkFunctions.getActivityDefId(tx, processId, activityId);
            return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDef).forActivity(actDef).getKey());
        } else if (variableName.equals("historylist")) {
            StringBuffer sb = new StringBuffer();
            // The link is prefixed with the servlet context path, so with context "/app" it
            // becomes "/app/ShowDetailHistory.do?histActivityId=A&ProcessId=P" for activity A and
            // process P.
            sb.append("<a href=\""+ GlobalParams.getServletContext().getContextPath() + "/ShowDetailHistory.do?histActivityId=").append(activityId).append("&ProcessId=").append(processId).append("\">link</a>");
           return sb.toString();
        } else if (variableName.equals("link")) {
            StringBuffer sb = new StringBuffer();
            // Points at the process history page for this process only, with no activity id.
            sb.append("<a href=\""+ GlobalParams.getServletContext().getContextPath() + "/ShowProcessHistory.do?ProcessId=").append(processId).append("\">link</a>");
            return sb.toString();
        } else if (variableName.equals("users_delivered")) {
            List<String> realUsernames = new ArrayList<>();
            // Resource keys from getAssigments are turned into display names one by one and joined
            // with ", ". When there are none the result is an empty string, not null, so resolve
            // inserts nothing rather than "n_a".
            List<String> usernames = getAssigments(tx);
            for (String string : usernames) {
                realUsernames.add(CoreTools.GetRealUserName(string));
            }
            String usersDelivered = StringUtils.join(realUsernames, ", ");
            if (StringUtils.isEmpty(usersDelivered)) {
                    log.warn("Cannot find users to fill '${meta_users_delivered}' for activity " + activityId);
            }
            return usersDelivered;
        } else {
            throw new RuntimeException("Nie ma takiego");
        }
    }

    private String trimVariableName(String variableWithBraces) {
        // Drops the leading "${" and the trailing "}", so "${client}" becomes "client"; the input
        // must be at least three characters long.
        return variableWithBraces.substring(2, variableWithBraces.length() - 1);
    }

    /**
     * Collects the resource key of each assignee of activities in state
     * open.not_running.not_started. When the map is given, each listed process is scanned and only
     * activities whose key is in that process's list are counted. InvalidState, ConnectFailed and
     * NotConnected are then logged, and whatever was gathered so far is returned. Without the map,
     * only this resolver's process is scanned and those exceptions propagate to the caller.
     */
    private List<String> getAssigments(SharkTransaction tx) throws BaseException, InvalidState {
        List<String> usernames = new ArrayList<String>();

        if (processesWithActivities != null) {
            try {
                // This loop variable hides the processId field inside the loop body.
                for (String processId : processesWithActivities.keySet()) {
                    WfActivityIterator aI = SharkFunctions.getWfProcess(tx, processId).get_activities_in_state(tx, "open.not_running.not_started");
                    List<String> activitiesInProcess = processesWithActivities.get(processId);
                    // how_many fixes the count first, and get_next_object is then called exactly
                    // that many times.
                    int count = aI.how_many(tx);
                    for (int i = 0; i < count; i++) {
                        WfActivity activity = aI.get_next_object(tx);
                        if (activitiesInProcess.contains(activity.key(tx))) {
                            WfAssignment[] assigments = activity.get_sequence_assignment(tx, -1);
                            for (WfAssignment wfAssignment : assigments) {
                                usernames.add(wfAssignment.assignee(tx).resource_key(tx));
                            }
                        }
                    }
                }

            } catch (InvalidState e) {
                log.error(e.getMessage(), e);
            } catch (ConnectFailed e) {
                log.error(e.getMessage(), e);
            } catch (NotConnected e) {
                log.error(e.getMessage(), e);
            }
        } else {
            WfActivityIterator aI = wfProcess.get_activities_in_state(tx, "open.not_running.not_started");
            int count = aI.how_many(tx);
            for (int i = 0; i < count; i++) {
                WfActivity activity = aI.get_next_object(tx);

                WfAssignment[] assigments = activity.get_sequence_assignment(tx, -1);
                for (WfAssignment wfAssignment : assigments) {
                    usernames.add(wfAssignment.assignee(tx).resource_key(tx));
                }

            }
        }

        return usernames;
    }

}
