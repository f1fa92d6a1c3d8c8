/*
 * Exposes the process service contract as a Spring bean with no logic of its own. Every operation
 * forwards its arguments unchanged to the ProcessService returned by the inherited delegate() and
 * returns that result. Two implementations are injected by bean name, along with a transaction
 * manager, and all three are handed to the base class once Spring finishes injection. Which
 * implementation serves a given call is decided in the base class, not here, so this class only
 * has to stay in step with the ProcessService interface.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessIndex;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered as a provider of ProcessService. Because this bean also implements that interface,
 * the fields below name their beans with qualifiers so that autowiring does not face several
 * matching candidates.
 */
@Service
@Provides(ProcessService.class)
public class TransactionAwareProcessService extends TransactionDelegateService<ProcessService> implements ProcessService,
        InitializingBean {

    /**
     * Resolved by the bean name processService and passed to setProperties as its first argument.
     */
    @Autowired
    @Qualifier("processService")
    private ProcessService hibernate;

    /**
     * Resolved by the bean name sharkProcessService and passed to setProperties as its second
     * argument.
     */
    @Autowired
    @Qualifier("sharkProcessService")
    private ProcessService shark;

    /**
     * Passed to the base class together with both services; this class never calls it directly.
     */
    @Autowired
    private SharkTransactionManager transactionManager;

    /**
     * Spring calls this after field injection, so all three values are already set when passed on,
     * in the order hibernate, shark, transaction manager.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        setProperties(this.hibernate, this.shark, this.transactionManager);
    }

    /**
     * The return type is fully qualified because a plain Process would resolve to
     * java.lang.Process, which is imported implicitly.
     */
    @Override
    public com.valdador.pwfl.workflow.process.Process getProcess(String processId, String... joins) {
        return delegate().getProcess(processId, joins);
    }

    @Override
    public Map<String, Object> getProcessContext(String processId) {
        return delegate().getProcessContext(processId);
    }

    @Override
    public void setProcessContext(String processId, Map<String, Object> contextMap) {
        delegate().setProcessContext(processId, contextMap);
    }

    @Override
    public void deleteProcess(String processId) {
        delegate().deleteProcess(processId);
    }

    @Override
    public ProcessDefinition getProcessDefinition(String processDefId) {
        return delegate().getProcessDefinition(processDefId);
    }

    @Override
    public List<ProcessType> getAllProcessTypes(boolean allVersions) {
        return delegate().getAllProcessTypes(allVersions);
    }

    @Override
    public List<ProcessType> getProcessTypesForUser(String userName) {
        return delegate().getProcessTypesForUser(userName);
    }

    @Override
    public List<ActivityType> getActivityTypes(String processDefId) {
        return delegate().getActivityTypes(processDefId);
    }

    @Override
    public List<WfParticipant> getParticipantsFromProcess(String processDefId) {
        return delegate().getParticipantsFromProcess(processDefId);
    }

    @Override
    public Map<String, List<ActivityType>> getRoleActivityMap(String processDefId) {
        return delegate().getRoleActivityMap(processDefId);
    }

    @Override
    public String createProcess(ProcessBuilderDefinition pbd) {
        return delegate().createProcess(pbd);
    }

    @Override
    public CreateProcessResult createProcessWithResult(ProcessBuilderDefinition pbd) {
        return delegate().createProcessWithResult(pbd);
    }

    @Override
    public void startProcess(String processId) {
        delegate().startProcess(processId);
    }

    @Override
    public List<ProcessIndex> getProcessIndexes(String processDefId) {
        return delegate().getProcessIndexes(processDefId);
    }

    @Override
    public void deleteProcesses(List<String> processIds) {
        delegate().deleteProcesses(processIds);
    }

    @Override
    public List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId) {
        return delegate().getProcessDefDocumentClasses(processDefId);
    }

    @Override
    public ProcessDocumentClass addDocClassToProcess(String processDefId, DocumentClass docClass) {
        return delegate().addDocClassToProcess(processDefId, docClass);
    }

    @Override
    public void deleteDocClassFromProcess(Long procDocClassId) {
        delegate().deleteDocClassFromProcess(procDocClassId);
    }

    @Override
    public void deleteDocClassFromAllProcesses(Long documentClassId) {
        delegate().deleteDocClassFromAllProcesses(documentClassId);
    }

    @Override
    public void abort(String processId) {
        delegate().abort(processId);
    }
    
    /**
     * This overload forwards the group flag as given. The one-argument abort above makes its own
     * delegate call and does not route through this one.
     */
    @Override
    public void abort( String processId, boolean group ) {
    	delegate().abort( processId, group );
    }
    
    /**
     * Passes the whole id list to the delegate in one call rather than aborting each id here.
     */
    @Override
    public void abortGroupInElastic( List<String> processIds ) {
    	delegate().abortGroupInElastic(processIds);
    }

    @Override
    public List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds) {
        return delegate().getProcessTypesForProcessDefIds(processDefIds);
    }
}
