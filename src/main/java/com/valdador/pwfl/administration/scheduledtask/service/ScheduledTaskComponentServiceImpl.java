/*
 * Stores and looks up the component record linked to a scheduled task, keyed by the task's id.
 * Reads go through a cache whose loader queries Hibernate in its own transaction. Writes use the
 * current Spring-managed session and evict that task's cache entry, so the next read reloads it.
 * Entries also expire five minutes after being written.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("scheduledTaskComponentService")
public class ScheduledTaskComponentServiceImpl implements ScheduledTaskComponentService {
    private static final Logger log = Logger.getLogger(ScheduledTaskComponentServiceImpl.class);

    @Autowired
    SessionFactory sessionFactory;

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Holds Optional values so that a task without a component is a cacheable empty result rather
     * than null.
     */
    private PlusWorkflowCache<Long, Optional<ScheduledTaskComponentEntity>> taskIdComponentCache;

    @PostConstruct
    private void init() {
        DefaultCacheConfig<Long, Optional<ScheduledTaskComponentEntity>> cacheConfig = DefaultCacheConfig.<Long, Optional<ScheduledTaskComponentEntity>>builder()
                .expireAfterWrite(Duration.ofMinutes(5))
                .loadFunction((taskId) -> transactionWrapper.doInHibernateTransaction(session -> {
                    Criteria criteria = session.createCriteria(ScheduledTaskComponentEntity.class);
                    criteria.add(Restrictions.eq("scheduledTaskId", taskId));
                    // uniqueResult gives null when no row matches and throws if several do, so at
                    // most one component row per task id is expected.
                    ScheduledTaskComponentEntity result = (ScheduledTaskComponentEntity) criteria.uniqueResult();
                    return Optional.ofNullable(result);
                })).build();
        this.taskIdComponentCache = cacheFactory.createCache(SystemCacheId.SCHEDULED_TASK_COMPONENT_CACHE, cacheConfig);
    }

    @Override
    @Transactional
    public void create(ScheduledTaskComponentEntity task) {
        sessionFactory.getCurrentSession().save(task);
        // Evicted after the save so an empty result cached before creation is not served until it
        // expires.
        this.taskIdComponentCache.invalidate(task.getScheduledTaskId());
    }

    @Override
    @Transactional
    public void delete(ScheduledTaskComponentEntity task) {
        this.taskIdComponentCache.invalidate(task.getScheduledTaskId());
        sessionFactory.getCurrentSession().delete(task);
    }

    @Override
    public ScheduledTaskComponentEntity findByScheduledTaskId(Long taskId) {
        try {
            Optional<ScheduledTaskComponentEntity> result = taskIdComponentCache.get(taskId);
            if (!result.isPresent()) {
                return null;
            }
            return result.get();
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
