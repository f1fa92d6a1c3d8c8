/*
 * Transactional service that stores missing-document records and turns them into indexing work.
 * Every public method runs in a transaction set by the class-level annotation. save first runs the
 * DAO match check. indexMissingDocument removes the record and then passes its ids to the process
 * and activity indexing scheduler services.
 */
package com.valdador.pwfl.elastic.service.impl;

import com.valdador.pwfl.elastic.ElasticMissingDocument;
import com.valdador.pwfl.elastic.dao.ElasticMissingDocumentDao;
import com.valdador.pwfl.elastic.service.ElasticMissingDocumentService;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivityIndexingSchedulerService;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessIndexingSchedulerService;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ElasticMissingDocumentServiceImpl implements ElasticMissingDocumentService {

    @Autowired
    private ElasticMissingDocumentDao elasticMissingDocumentDao;
    @Autowired
    private ProcessIndexingSchedulerService processIndexingSchedulerService;
    @Autowired
    private ActivityIndexingSchedulerService activityIndexingSchedulerService;

    @Override
    public Long save(ElasticMissingDocument elasticMissingDocument) {
        // A record counts as a duplicate when the DAO finds a row with the same processId,
        // activityId and toDelete, so only a record with no match is inserted.
        if (!elasticMissingDocumentDao.exists(elasticMissingDocument)) {
            return elasticMissingDocumentDao.save(elasticMissingDocument);
        }
        // A matching record already exists, so nothing is saved and callers get a null id.
        return null;
    }

    @Override
    public List<ElasticMissingDocument> getAll() {
        return elasticMissingDocumentDao.getAll();
    }

    @Override
    public void delete(ElasticMissingDocument elasticMissingDocument) {
        elasticMissingDocumentDao.delete(elasticMissingDocument);
    }

    @Override
    public boolean exists(ElasticMissingDocument elasticMissingDocument) {
        return elasticMissingDocumentDao.exists(elasticMissingDocument);
    }

    @SneakyThrows
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void indexMissingDocument(ElasticMissingDocument elasticMissingDocument) {
        // The record is removed first, in the same transaction as the scheduling calls that
        // follow.
        delete(elasticMissingDocument);
        if (elasticMissingDocument.isToDelete()) {
            // A delete request removes the whole process together with its activities, and
            // activityId is not used.
            processIndexingSchedulerService.deleteWithActivities(
                    Collections.singletonList(elasticMissingDocument.getProcessId()));
        } else {
            // An activity is indexed only when both ids are present; a record with just a
            // processId goes straight to the process step.
            if (StringUtils.isNotEmpty(elasticMissingDocument.getActivityId())
                && StringUtils.isNotEmpty(elasticMissingDocument.getProcessId())) {

                activityIndexingSchedulerService.index(
                        elasticMissingDocument.getProcessId(),
                        elasticMissingDocument.getActivityId(),
                        false,
                        false,
                        false);
            }

            // The process is indexed whenever processId is set, also right after its activity. A
            // record without a processId leads to no work beyond its own removal.
            if (StringUtils.isNotEmpty(elasticMissingDocument.getProcessId())) {
                processIndexingSchedulerService.index(
                        elasticMissingDocument.getProcessId(),
                        false,
                        false);
            }

        }
    }

    @Override
    public void deleteAll() {
        elasticMissingDocumentDao.deleteAll();
    }
}
