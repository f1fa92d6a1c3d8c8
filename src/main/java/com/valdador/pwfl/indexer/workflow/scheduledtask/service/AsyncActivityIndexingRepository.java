/*
 * Spring service that applies the shared asynchronous Elasticsearch indexing pipeline to activity
 * documents.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;

import org.springframework.stereotype.Service;

@Service
public class AsyncActivityIndexingRepository extends AsyncIndexingRepository<ActivityModel> {

}
