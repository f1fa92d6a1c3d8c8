/*
 * Runs data-chooser automappings over a batch of grid rows inside a Shark transaction, returning
 * early before any mapping work where it can. Null config or empty rows give an empty result, and
 * a disabled global system parameter returns the rows unchanged. Otherwise an AutoMappingTask
 * processes the rows, and its mapped variables are returned with the resulting data.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.transaction.SharkTransactional;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Provides(AutoMappingExecutor.class)
@Slf4j
public class AutoMappingExecutorImpl implements AutoMappingExecutor {

    @SharkTransactional
    @Override
    public AutoMappingTaskResult applyDataChoosersAutoMappings(AutoMappingExecutorConfig config) {
        log.info("Executing automappings for bulked data.");
        if (config == null || CollectionUtils.isEmpty(config.getGridData())) {
            log.info("Data is empty.");
            return new AutoMappingTaskResult();
        }

        // The null and empty check must run first, because this branch and the next both read
        // config.getGridData().
        if (!isGlobalAutoMappingEnabled()) {
            log.info("Automappings are disabled with global parameter.");
            return new AutoMappingTaskResult(config.getGridData());
        }

        // A new task is built for each call, so mapped variables from one batch are not carried
        // into another.
        AutoMappingTask autoMappingTask = new AutoMappingTask(config);
        List<Map<String, Object>> resultData = autoMappingTask.execute();
        log.info("Automappings executed.");
        return new AutoMappingTaskResult(resultData, autoMappingTask.getMappedVariables());
    }

    private boolean isGlobalAutoMappingEnabled() {
        return SystemProperties.getBoolean(DefinedSystemParameter.FORM_DATACHOOSER_AUTOMAPPING_ENABLED);
    }

}
