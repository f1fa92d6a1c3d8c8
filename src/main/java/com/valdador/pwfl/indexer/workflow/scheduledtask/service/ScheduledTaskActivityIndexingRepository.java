/*
 * Spring bean that runs the shared scheduled-task indexing logic for activity documents.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;

import org.springframework.stereotype.Service;

@Service
public class ScheduledTaskActivityIndexingRepository extends ScheduledTaskIndexingRepository<ActivityModel> {
}
