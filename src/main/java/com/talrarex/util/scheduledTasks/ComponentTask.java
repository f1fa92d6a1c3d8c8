/*
 * Runs one scheduled task component, looked up from its stored class name, inside a per-run
 * ScheduledTaskContext that carries cancellation, logging, instance info and result-file saving.
 * The constructor resolves the component once; innerExecute reads its declaration, activates the
 * context, wakes anyone waiting on the started condition and hands the declaration to the
 * evaluator. Cancellation and progress requests are routed through the context that the running
 * call stored in taskContext.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskEvaluator;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskDeclaration;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskReader;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskFileSaver;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import org.apache.log4j.Logger;

public class ComponentTask extends Task {
    private static Logger log = Logger.getLogger(ComponentTask.class);
    private ScheduledTask<?> taskComponent;
    private ScheduledTaskContext taskContext;

    public ComponentTask(Long id, Long maxWorkingMinutes) {
        super(id, maxWorkingMinutes);
        var taskHelper = SpringContext.getBean(ScheduledTaskHelper.class);
        var taskParameters = ScheduledTasksTableDAO.getWithParameters(id);
        // The component is resolved from the table row's class name when the task is built, so a
        // missing or unknown row fails here rather than at run time.
        this.taskComponent = taskHelper.getComponent(taskParameters.getClass_name());
        // Cancellability comes from the component itself, not from the table row.
        this.cancelable = taskComponent.isCancelable();
    }

    @Override
    protected Object innerExecute() {
        var taskReader = SpringContext.getBean(ScheduledTaskReader.class);
        ScheduledTaskDeclaration taskDeclaration = taskReader.readScheduledTask(taskComponent, getId());
		var evaluator = SpringContext.getBean(ScheduledTaskEvaluator.class);
		var customFileService = SpringContext.getBean(CustomFileService.class);
        var scheduledTaskResultFileHelper = SpringContext.getBean(ScheduledTaskResultFileHelper.class);
		var transactionWrapper = SpringContext.getBean(TransactionWrapper.class);
        // A history entry whose id is still null is passed as null, which makes the saver skip
        // result files for this run.
        var fileSaver = new ScheduledTaskFileSaverImpl(
					this.history.getId() != null ? this.history : null,
					customFileService, 
					scheduledTaskResultFileHelper, 
					transactionWrapper);
        taskContext = ScheduledTaskContext.activate(
					new CancelationHandler(), 
					Logger.getLogger("ScheduledTask"), 
					getInstanceInfo(),
					fileSaver);
        // The started condition is signalled only after taskContext has been assigned, so code
        // woken by it can reach the context for cancel and progress calls.
        mainLock.lock();
        try {
            started.signalAll();
        } finally {
            mainLock.unlock();
        }
        // Deactivation sits in finally so the context is cleared even when the evaluator throws.
        try {
            log.info("Calling scheduled task evaluator, task [" + taskComponent.getId() + "], table id [" + getId() + "]");
            return evaluator.call(taskDeclaration);
        } finally {
            ScheduledTaskContext.deactivate();
        }
    }

    @Override
    protected void forceInnerCancel() {
        // If the task never started, taskContext is null and the resulting exception is logged
        // here instead of reaching the caller.
        try {
            log.info("Canceling task [" + taskComponent.getId() + "], table id [" + getId() + "]");
            CancelationHandler cancelationHandler = taskContext.getCancelationHandler();
            cancelationHandler.setCanceled();
        } catch (Exception ex) {
            log.error("Error while canceling scheduled task [" + taskComponent.getId() + "], table id [" + getId() + "]", ex);
        }
    }

    @Override
    public Double getProgress() {
        // Any failure, including a context that is not yet set, makes this report 0 rather than
        // throw.
        try {
            log.info("Checking progress of task [" + taskComponent.getId() + "], table id [" + getId() + "]");
            Double progress = taskContext.getProgressHolder().getProgress();
            log.info("Progress: "+progress);
            return progress;
        } catch (Exception ex) {
            log.error("Cannot get progress from task [" + taskComponent.getId() + "], table id [" + getId() + "]", ex);
            return 0d;
        }
    }

    @Override
    protected String getComponentSuffix() {
        return String.format(" (id: %s)", taskComponent.getId());
    }
}
