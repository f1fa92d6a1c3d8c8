/*
 * Timer task holding Spring beans looked up at construction and one flag kept across runs, so it
 * re-enables only a parameter it turned off itself. Each run pings the cluster, publishes the
 * result to ElasticConfig, then compares it with the ELASTIC_ENABLED system parameter.
 */
package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.util.SpringContext;

import java.util.TimerTask;

import lombok.extern.slf4j.Slf4j;

/**
 * Sprawdza dostepnosc elastica (ping). Jezeli elastic nie dziala, wylacza parametr elasticEnabled.
 * Jezeli parametr zostal wylaczony przez to zadanie, a elastic dziala i indeksacja jest bliska zakonczenia,
 * wlacza go ponownie. Przy tworzeniu zadania parametr jest wylaczany, gdy indeksacja nie jest bliska zakonczenia.
 */

@Slf4j
public class ElasticHealthCheckTimerTask extends TimerTask {

	/**
	 * Without this flag, a parameter switched off by hand would be turned back on as soon as a
	 * ping succeeds.
	 */
	private boolean elasticParamDisabledByTimer = false;

    /**
     * Beans are fetched when the task is created, so the Spring context must already be running.
     */
    private final ElasticClient elasticClient = SpringContext.getBean(ElasticClient.class);

    private final ElasticConfig elasticConfig = SpringContext.getBean(ElasticConfig.class);

	private final ElasticQueueService elasticQueueService = SpringContext.getBean(ElasticQueueService.class);

	private final SystemParameterService systemParameterService = SpringContext.getBean(SystemParameterService.class);

    public ElasticHealthCheckTimerTask(){
    	SystemParameter elasticEnabledParam = systemParameterService.getParameter(DefinedSystemParameter.ELASTIC_ENABLED.getKey());
    	boolean elasticEnabled = elasticEnabledParam.getValueBool();
		boolean isIndexingCloseToFinish = elasticQueueService.isIndexingCloseToFinish();
    	// Runs once per instance: enabled with indexing far from done sets the value to false and
    	// marks the flag, so a later successful run can restore it.
    	if (elasticEnabled && !isIndexingCloseToFinish){
			systemParameterService.updateValue("false", elasticEnabledParam );
			elasticParamDisabledByTimer = true;
			log.info("Elastic search is temporarily disabled - awaiting to enable it when indexing is almost finished");
		}
	}

	@Override
	public void run() {
		// The ping result is published before any parameter change, even when the parameter is
		// left as it is.
		boolean elasticWorking = elasticClient.ping();
        elasticConfig.setElasticWorks(elasticWorking);

        SystemParameter elasticEnabledParam = systemParameterService.getParameter(DefinedSystemParameter.ELASTIC_ENABLED.getKey());
        boolean elasticEnabled = elasticEnabledParam.getValueBool();

        // Any failed ping while the parameter is true turns it off and marks the flag, so a later
        // successful ping may restore it.
        if (!elasticWorking && elasticEnabled) {
            systemParameterService.updateValue("false", elasticEnabledParam );
			elasticParamDisabledByTimer = true;
            log.info("Elastic is not working, the elasticEnabled parameter has been disabled");
        } else if (elasticWorking && !elasticEnabled && elasticParamDisabledByTimer) {
			// Re-enabling waits until the indexing queue is near its end; until then the flag
			// stays set and each run checks again.
			if(elasticQueueService.isIndexingCloseToFinish()) {
				systemParameterService.updateValue("true", elasticEnabledParam);
				elasticParamDisabledByTimer = false;
				log.info("Elastic is working, the elasticEnabled parameter has been enabled");
			} else {
				log.info("Elastic is working, but indexes are still processed (the elasticEnabled parameter is still disabled)");
			}
		}
	}
}
