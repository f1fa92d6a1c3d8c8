/*
 * Reads one process straight from the Shark workflow engine and maps it to a ProcessEntity. The
 * entity gets the process's description, name, times, state, object id and version, and requester
 * username. When the requester is an activity, it also gets that activity's key and the key of the
 * process that contains it. The join names "processDefinition" and "activities" add definition
 * data from the package manager and activities from ActivityFinder. Every failure is wrapped in
 * ServiceException.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.process.ProcessStateEntity;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.WfActivityWrapper;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.springframework.stereotype.Service;

@Service("sharkProcessService")
public class SharkProcessServiceImpl extends ProcessServiceImpl implements ProcessService {

    @Override
    @SharkTransactional
    public com.valdador.pwfl.workflow.process.Process getProcess(String processId, String... joins) {
        try {
            SharkTransaction st = sharkTxManager.getSharkTransaction();
            WfProcess proc = getWfProcess(st, processId);
            if (proc == null) {
                return null;
            }
            String state = proc.state(st);
            ProcessEntity pe = new ProcessEntity();
            pe.setDescription(proc.description(st));
            pe.setRawName(proc.name(st));
            pe.setProcessId(processId);
            pe.setCreatedTime(getProcessCreatedTime(st, processId));
            pe.setStartedTime(getProcessStaredTime(st, processId));
            pe.setLastStateTime(getProcessLastStateTime(st, proc));
            pe.setState(ProcessState.getState(state));
            pe.setProcessState(getProcessStateEntity(state));
            // The cast needs sharkTxManager to hand out an ExtendedSharkTransaction; a
            // ClassCastException would be wrapped by the catch below.
            pe.setObjectId(SharkTransactionInternalUtils.getProcessObjectId(processId, (ExtendedSharkTransaction) st));
            pe.setObjectVersion(SharkTransactionInternalUtils.getProcessObjectVersion(processId, (ExtendedSharkTransaction) st));
            pe.setResourceRequesterId(getProcessRequesterUsername(st, processId));
            WfActivityWrapper requester = getRequester(st, proc);
            // Only activity requesters are recorded; other requesters leave both requester fields
            // unset.
            if (requester != null) {
                pe.setActivityRequesterProcessId(requester.container(st).key(st));
                pe.setActivityRequesterId(requester.key(st));
            }

            if (joinProcessDefinition(joins)) {
                String processDefinitionId = SharkFunctions.getProcessDefId(st, processId);
                // The package is looked up twice. Its internal version must be numeric, or
                // Long.valueOf throws and the error is wrapped.
                String packageId = SharkFunctions.getPackageManager().getPackageByWfProcess(st, proc).getId();
                Long packageVersion = Long.valueOf(SharkFunctions.getPackageManager().getPackageByWfProcess(st, proc)
                        .getInternalVersion());
                ProcessDefinition pd = new ProcessDefinition();
                pd.setPackageId(packageId);
                pd.setProcessDefinitionVersion(packageVersion);
                pd.setProcessDefinitionId(processDefinitionId);
                pe.setProcessDefinition(pd);
            }

            if (joinActivities(joins)) {
                // Activities are collected into a Set, so entries equal by equals collapse into
                // one. The cast needs the finder to return ActivityEntity instances.
                ActivityFinder finder = FinderFactory.getActivityFinder();
                Set<ActivityEntity> activities = finder.findByProcessId(processId).stream()
                        .map(activity -> (ActivityEntity) activity)
                        .collect(Collectors.toSet());
                pe.setActivities(activities);
            }
            return pe;

        } catch (Exception e) {
            // Every exception is wrapped, including ServiceExceptions already thrown by the
            // helpers, which end up nested.
            throw new ServiceException(e);
        }
    }

    /**
     * Matching is exact and case-sensitive; an empty joins array gives false, so no join is done.
     */
    private boolean joinProcessDefinition(String[] joins) {
        for (String join : joins) {
            if (join.equals("processDefinition")) {
                return true;
            }
        }
        return false;
    }

    private boolean joinActivities(String[] joins) {
        for (String join : joins) {
            if (join.equals("activities")) {
                return true;
            }
        }
        return false;
    }

    private WfProcess getWfProcess(SharkTransaction st, String processId) {
        try {
            return SharkFunctions.getWfProcess(st, processId);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The state entity carries only the raw Shark state string as its name.
     */
    private ProcessStateEntity getProcessStateEntity(String sState) {
        ProcessStateEntity processStateEntity = new ProcessStateEntity();
        processStateEntity.setName(sState);
        return processStateEntity;
    }

    /**
     * The engine value is passed to new Date(long), so it is read as epoch milliseconds; the same
     * holds for the started time below.
     */
    private Date getProcessCreatedTime(SharkTransaction st, String processId) {
        try {
            return new Date(Shark.getInstance().getAdminInterface().getAdminMisc().getProcessCreatedTime(st, processId));
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    private Date getProcessStaredTime(SharkTransaction st, String processId) {
        try {
            return new Date(Shark.getInstance().getAdminInterface().getAdminMisc().getProcessStartedTime(st, processId));
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    private Date getProcessLastStateTime(SharkTransaction st, WfProcess proc) {
        try {
            return new Date(proc.last_state_time(st).getTime());
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    private String getProcessRequesterUsername(SharkTransaction st, String processId) {
        try {
            return Shark.getInstance().getAdminInterface().getAdminMisc().getProcessRequesterUsername(st, processId);
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The instanceof test is false for a null requester too, so a process without a requester also
     * yields null.
     */
    private WfActivityWrapper getRequester(SharkTransaction st, WfProcess proc) {
        try {
            WfRequester requester = proc.requester(st);
            if (!(requester instanceof WfActivityWrapper)) {
                return null;
            }
            return (WfActivityWrapper) requester;
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

}
