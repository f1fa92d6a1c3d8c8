/*
 * Loads processes by id, converts each to a ProcessModel and writes them to the process index, and
 * can delete processes and their activities from the index repositories. Each lookup goes to the
 * default process service first and falls back to the shark service when nothing is found or the
 * caller forces it. A failed or empty lookup is logged and that id is skipped. Both index methods
 * share this lookup and hand the converted models to the repository in a single call.
 */
package com.valdador.pwfl.indexer.workflow.process.scheduler.service.impl;

import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessIndexingSchedulerService;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProcessIndexingSchedulerServiceImpl implements ProcessIndexingSchedulerService {

    private static final Logger log = LoggerFactory.getLogger(ProcessIndexingSchedulerServiceImpl.class);

    @Autowired
    @Qualifier("processService")
    private ProcessService processService;

    @Autowired
    @Qualifier("sharkProcessService")
    private ProcessService sharkProcessService;

    @Autowired
    private ProcessConverter processConverter;

    @Autowired
    private ProcessIndexingRepository processIndexingRepository;

    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;

    /**
     * SneakyThrows lets checked exceptions from the repository escape undeclared; an id that
     * resolves to nothing returns quietly without touching the index.
     */
    @SneakyThrows
    @Override
    public void index(String processId, boolean useSharkService, boolean wait) {
        ProcessModel processModel = getProcessModel(processId, useSharkService);
        if (processModel == null) {
            return;
        }
        processIndexingRepository.index(Collections.singletonList(processModel), wait);
    }

    @SneakyThrows
    @Override
    public void index(List<String> processIds, boolean forceSharkService, boolean wait) {
        List<ProcessModel> processModels = new ArrayList<>();

        // Unresolved ids are dropped, so for ids a and b with b unknown to both services only a is
        // indexed, and if none resolve an empty list is still passed on.
        processIds.forEach(processId -> {
            ProcessModel processModel = getProcessModel(processId, forceSharkService);
            if (processModel != null) {
                processModels.add(processModel);
            }
        });

        // The whole batch goes to the repository in one call, with the wait flag applied to it as
        // a whole.
        processIndexingRepository.index(processModels, wait);
    }

    private ProcessModel getProcessModel(String processId, boolean forceSharkService) {
        // The default service is queried even when the shark service is forced, and its result is
        // then replaced.
        com.valdador.pwfl.workflow.process.Process process = this.processService.getProcess(processId,
                new String[]{"processDefinition"});
        // Fall back to the shark service when the process is unknown or the shark service is forced
        if (Objects.isNull(process) || forceSharkService) {
            try {
                process = this.sharkProcessService.getProcess(processId, new String[]{"processDefinition"});
            } catch (ServiceException e) {
                log.error("Error occurred while obtaining shark process with process id [{}] with forceSharkService [{}], aborting indexing it.", processId, forceSharkService, e);
                return null;
            }
        }
        if (Objects.isNull(process)) {
            log.error("Tried to perform indexing process with process id [{}] with forceSharkService [{}], but none was found, aborting indexing it.", processId, forceSharkService);
            return null;
        }

        return processConverter.convert(process);
    }

    @SneakyThrows
    @Override
    public void deleteWithActivities(List<String> processIds) {
        // Processes are removed before their activities, so a failure in the first call leaves the
        // activities in place.
        processIndexingRepository.deleteByProcessIds(processIds);
        activityIndexingRepository.deleteByProcessIds(processIds);
    }
}
