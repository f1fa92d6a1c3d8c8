/*
 * Runs the tools of a Shark activity. When the activity definition's ACCEPT_SEQUENTIALLY extended
 * attribute is true, it runs them inside a database row lock keyed by process and activity
 * definition ids, so only one such execution per definition proceeds at a time. Tool execution
 * goes through a custom runner that walks the tool list in order and gathers the tools between a
 * start-loop and an end-loop tool. It repeats those tools while the start tool reports a true
 * condition. Each application call is wrapped in a Glowroot trace entry labeled with the tool id.
 */
package com.valdador.pwfl.workflow.activity.locking;

import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.Throwing;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.ToolAgentManagerImpl;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Tool;
import org.glowroot.agent.api.Instrumentation;

/*
 * Executes activity tools, optionally under a per-definition lock (ACCEPT_SEQUENTIALLY),
 * and handles tools wrapped between while loop start and end applications.
 */
@Slf4j
public class LockingToolAgentManager extends ToolAgentManagerImpl {

    public static final String ACCEPT_SEQUENTIALLY = "ACCEPT_SEQUENTIALLY";

    @SneakyThrows
    public void executeActivity(SharkTransaction sharkTransaction, WfActivityInternal wfActivityInternal) {
        boolean acceptSequentially = readExternalAttribute(ACCEPT_SEQUENTIALLY, sharkTransaction, wfActivityInternal);
        if (acceptSequentially) {
            // Sequential activities are rejected under simulation before any lock row is touched.
            if (SimulationUtils.isInSimulation()) {
                throw new ToolAgentGeneralException(String.format("Tool execution inside shark simulation is currently not supported (currently on activity [%s]", wfActivityInternal.key(sharkTransaction)));
            }
            ActivityLocking activityLocking = SpringContext.getBean(ActivityLocking.class);
            ActivityLocking.ActivityLock lock = activityLocking.onActivityDefinition(processDefinitionId(sharkTransaction, wfActivityInternal),
                    activityDefinitionId(sharkTransaction, wfActivityInternal));
            // Throwing.throwing adapts the throwing call into the Runnable that lockAndRun
            // expects.
            lock.lockAndRun(Throwing.throwing(() -> executeActivityInternal(sharkTransaction, wfActivityInternal)));
        } else {
            executeActivityInternal(sharkTransaction, wfActivityInternal);
        }
    }

    /**
     * Builds a fresh runner per execution, holding the transaction and activity for the tool
     * calls.
     */
    private void executeActivityInternal(SharkTransaction t, WfActivityInternal act) throws BaseException, ToolAgentGeneralException {
        ToolAgentManagerImpl.ToolRunner tr = new PlusWorkflowToolRunner(t, act);
        tr.run();
    }

    @SneakyThrows
    private boolean readExternalAttribute(String name, SharkTransaction sharkTransaction, WfActivityInternal activity) {
        // Resolves the XPDL activity definition from the package id, version and process
        // definition id of the activity's process, plus its block activity.
        Activity activityDefinition = SharkUtilities.getActivityDefinition(sharkTransaction, activity,
                SharkUtilities.getWorkflowProcess(activity.container(sharkTransaction).package_id(sharkTransaction),
                        activity.container(sharkTransaction).manager_version(sharkTransaction),
                        activity.container(sharkTransaction).process_definition_id(sharkTransaction)),
                activity.block_activity(sharkTransaction));
        ExtendedAttribute ea = activityDefinition.getExtendedAttributes().getFirstExtendedAttributeForName(name);
        // A missing attribute, or any value other than a case-insensitive true, yields false.
        return ea != null && Boolean.parseBoolean(ea.getVValue());
    }

    private String activityDefinitionId(SharkTransaction sharkTransaction, WfActivityInternal wfActivityInternal) throws BaseException {
        return wfActivityInternal.activity_definition_id(sharkTransaction);
    }

    private String processDefinitionId(SharkTransaction sharkTransaction, WfActivityInternal wfActivityInternal) throws BaseException {
        return wfActivityInternal.container(sharkTransaction).process_definition_id(sharkTransaction);
    }

    /**
     * Overrides run to add while-loop handling, and invokeApplication to add tracing.
     */
    private class PlusWorkflowToolRunner extends ToolAgentManagerImpl.ToolRunner {

        protected PlusWorkflowToolRunner(SharkTransaction t, WfActivityInternal wai) throws BaseException {
            super(LockingToolAgentManager.this, t, wai);
        }

        @Override
        @SneakyThrows
        public void run() throws BaseException, ToolAgentGeneralException {
            List toolsArray = this.actDef.getActivityTypes().getImplementation().getImplementationTypes().getTools().toElements();
            // Unlike the check in executeActivity, this one applies to every activity that has
            // tools, locked or not.
            if (SimulationUtils.isInSimulation() && !toolsArray.isEmpty()) {
                throw new ToolAgentGeneralException(String.format("Tool execution inside shark simulation is currently not supported (currently on activity [%s])", activity.key(transaction)));
            }
            // Example: tools A, start, B, C, end, D invoke A, open a context, collect B and C, run
            // the loop at end, then invoke D.
            LoopContext currentLoop = null;
            for (Object aToolsArray : toolsArray) {
                Tool tool = (Tool) aToolsArray;
                log.info("Activity {} - Executing tool [id={}]", activity, tool.getId());
                if (LoopHandler.isStartLoopTool(tool)) {
                    currentLoop = new LoopContext(tool);
                } else if (LoopHandler.isEndLoopTool(tool)) {
                    if (currentLoop == null) throw new ToolAgentGeneralException("Incorrect loop configuration. No matching start loop application.");
                    handleEndLoop(currentLoop);
                    // Clearing the context sends later tools back to direct invocation.
                    currentLoop = null;
                } else {
                    if (currentLoop != null) {
                        currentLoop.addTool(tool);
                    } else {
                        this.invokeApplication(tool);
                    }
                }
            }
        }

        /**
         * The start tool is invoked again before every pass, so its condition is recomputed after
         * the body tools have run.
         */
        private void handleEndLoop(LoopContext loopContext) throws Throwable {
            int numberOfLoopIterations = 0;
            String loopName;
            while (true) {
                Optional<Object> inputParameters = invokeApplication(loopContext.getStartLoopTool());
                // An empty result means the start tool gives no condition: the body runs exactly
                // once and no iteration limit applies.
                if (!inputParameters.isPresent()) {
                    //this handles situation when it is not a classic loop, but just a regular tool wrapped with start and end loop tools.
                    log.info("Loop is inactive, invoking enclosing applications only once for activity {}", activity);
                    executeLoopTools(loopContext.getLoopTools());
                    return;
                }
                Parameters resolvedInputParameters = (Parameters) inputParameters.get();

                // The condition value must be a Boolean; the loop name is used only for logging.
                boolean loopCondition = (boolean) resolvedInputParameters.get(LoopHandler.START_WHILE_LOOP_CONDITION_PARAMETER_ID);
                loopName = (String) resolvedInputParameters.get(LoopHandler.START_WHILE_LOOP_NAME_PARAMETER_ID);
                if (!loopCondition) {
                    break;
                }
                log.info("LOOP: {} | Activity ID: {} | ITERATION NO: {}", loopName, activity, numberOfLoopIterations);
                executeLoopTools(loopContext.getLoopTools());
                numberOfLoopIterations++;
                // The count is checked after each pass, so 10,000 passes are allowed and the
                // 10,001st pass runs and then throws.
                if (numberOfLoopIterations > LoopHandler.MAXIMUM_NUMBER_OF_LOOP_ITERATIONS) {
                    throw new ToolAgentGeneralException("Infinite loop detected!");
                }
            }
            log.info("********* END LOOP: {} | Activity ID: {} *********", loopName, activity);
        }

        /**
         * Invokes the collected tools in their original order; a failure in one stops the rest and
         * propagates out of handleEndLoop.
         */
        private void executeLoopTools(List<Tool> loopTools) throws Throwable {
            for (Tool loopTool : loopTools) {
                log.info("Executing tool in loop [id={}]", loopTool.getId());
                this.invokeApplication(loopTool);
            }
        }

        @Override
        protected Optional<Object> invokeApplication(Tool tool) throws Throwable {
            // The metadata object exposes the tool id as a getter so the trace message template
            // can read it as argument zero's id.
            GlowrootToolMetadata toolDto = new GlowrootToolMetadata(tool);
            return invokeApplicationWithTrace(toolDto, tool);
        }

        @Instrumentation.TraceEntry(
                timer = "Invoking shark application",
                message = "Invoking shark application [{{0.id}}]")
        private Optional<Object> invokeApplicationWithTrace(GlowrootToolMetadata toolMetadata, Tool tool) throws Throwable {
            // Delegates to the base runner's invocation; the trace entry annotation on this method
            // times each call.
            return super.invokeApplication(tool);
        }
    }

    private static class GlowrootToolMetadata {

        @Getter
        private String id;

        public GlowrootToolMetadata(Tool tool) {
            this.id = tool.getId();
        }
    }
}
