package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import org.springframework.stereotype.Service;

/**
 * Repository for scheduled process index update tasks.
 */
@Service
public class ScheduledTaskProcessIndexingRepository
		extends ScheduledTaskIndexingRepository<ProcessModel> {
	
}
