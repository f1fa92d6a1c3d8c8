/*
 * Creates and starts a workflow process for simulation runs, returning its package id, the new
 * process key and the keys of its open activities. The whole sequence runs inside one Shark
 * transaction from the transaction wrapper, open activities are looked up through the activity
 * service, and any exception is wrapped in a SimulationException.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.context.process;

import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.simulation.delegated.context.process.CreatedProcessDto;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.context.activity.SimulationActivityService;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.beans.factory.annotation.Autowired;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SimulationProcessServiceImpl implements SimulationProcessService {

    private final TransactionWrapper transactionWrapper;
    private final SimulationActivityService activityService;

    static {
        // Runs once at class initialization, before any constructor, so the simulation check comes
        // before any use of this service.
        SimulationUtils.assertIsInSimulation();
    }

    @Override
    public CreatedProcessDto createProcess(String packageId, String processDefinitionId) {
        return transactionWrapper.doInSharkTransaction(sharkTransaction -> {
            try {
                // The process is created over an "admin" connection; the same user name is passed
                // when its default variables are set below.
                final WfProcess wfProcess = SharkUtils.createSharkConnection("admin")
                        .createProcess(sharkTransaction, packageId, processDefinitionId);

                org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(sharkTransaction, wfProcess);
                // Default variables are set before start so they are already present when starting
                // opens the first activities.
                CoreTools.SetDefaultVariablesForCreateProcess(sharkTransaction, "admin", wfProcess, processDefinitionId, pack);
                wfProcess.start(sharkTransaction);

                final String processId = wfProcess.key(sharkTransaction);
                // Collected after start, so the list holds the activities opened by starting;
                // key() goes through Sneaky.throwing so it can be called inside the stream
                // mapping.
                List<String> openedActivityIds = activityService.streamActivitiesByState(sharkTransaction, wfProcess, ActivityState::isOpen)
                        .map(wfActivity -> Sneaky.throwing(() -> wfActivity.key(sharkTransaction)))
                        .collect(Collectors.toCollection(ArrayList::new));

                return CreatedProcessDto.builder()
                        .packageId(packageId)
                        .processId(processId)
                        .openedActivityIds(openedActivityIds)
                        .build();
            } catch (Exception e) {
                // Catches any exception, so every failure in the sequence reaches the caller as a
                // SimulationException naming the definition and package.
                throw new SimulationException(String.format("Failed to create process by definition [%s] from package [%s]", processDefinitionId, packageId), e);
            }
        });
    }
}
