/*
 * Spring service that applies the shared asynchronous Elasticsearch indexing pipeline to process
 * documents.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import org.springframework.stereotype.Service;

@Service
public class AsyncProcessIndexingRepository extends AsyncIndexingRepository<ProcessModel> {

}
