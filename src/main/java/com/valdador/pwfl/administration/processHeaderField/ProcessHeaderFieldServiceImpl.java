/*
 * Manages the header fields of each process definition, with at most one stored row per header
 * type. Only types flagged as supported are accepted. Reads go through an in-memory cache keyed by
 * process definition id, and a cache miss loads the rows inside its own Hibernate transaction.
 * Single and bulk saves insert, reposition or delete rows and then drop this cache and the search
 * view cache for the process. When a transaction is active, that drop is deferred until it
 * commits.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class ProcessHeaderFieldServiceImpl extends EditableServiceImpl<ProcessHeaderField, Long, ProcessHeaderFieldDao> implements ProcessHeaderFieldService {
	
	@Autowired
	private ProcessSearchViewService processSearchViewService;
	
	@Autowired
	private CacheFactory cacheFactory;

	@Autowired
	private TransactionWrapper transactionWrapper;
	
	/**
	 * Maps a process definition id to its header fields in position order.
	 */
	private PlusWorkflowCache<String, List<ProcessHeaderField>> cache;
	
	@PostConstruct
	private void init() {
		// Entries become due for reload 15 minutes after they are written and expire after one
		// hour. The class has no @Transactional, and neither does getProcessHeaderFields, so the
		// dao query is wrapped in its own Hibernate transaction.
		InMemoryCacheConfig<String, List<ProcessHeaderField>> cacheConfig = InMemoryCacheConfig.
				builder().
				refreshAfterWrite(Duration.ofMinutes(15)).
				expireAfterWrite(Duration.ofHours(1)).
				loadFunction(cacheKey -> transactionWrapper.doInHibernateTransaction(session -> dao.getProcessHeaderFields((String) cacheKey))).
				build();
		cache = cacheFactory.createInMemoryCache(SystemCacheId.PROCESS_HEADER_FIELD_CACHE, cacheConfig);
	}

	@Autowired
	public void setDao(ProcessHeaderFieldDao dao) {
		this.dao = dao;
	}

	/**
	 * Returns the supported types in enum declaration order.
	 */
	public List<ProcessHeaderFieldType> getProcessHeaderFieldTypes() {
		return Arrays.stream(ProcessHeaderFieldType.values()).filter(ProcessHeaderFieldType::isSupported).collect(Collectors.toList());
	}
	
	@Override
	@Transactional
	public void saveProcessHeaderField(ProcessHeaderField processHeaderField) {
		// An unsupported type is rejected before any database access.
		if (!processHeaderField.getType().isSupported()) {
			throw new ServiceException(String.format("Not supported process header type: %s", processHeaderField.getType().name()));
		}
		// The row is looked up by process and type; an existing row only takes the new position.
		Optional<ProcessHeaderField> savedProcessHeaderField = dao.getProcessHeaderField(processHeaderField.getProcessDefId(), processHeaderField.getType());
		if (savedProcessHeaderField.isPresent()) {
			ProcessHeaderField existingProcessHeaderField = savedProcessHeaderField.get();
			existingProcessHeaderField.setPosition(processHeaderField.getPosition());
			update(existingProcessHeaderField);
		} else {
			save(processHeaderField);
		}
		
		invalidateCachesAfterCommit(processHeaderField.getProcessDefId());
	}

	// Both this cache and the search view cache are dropped after the transaction commits so later
	// reads see the new positions.
	private void invalidateCachesAfterCommit(final String processDefId) {
		// With no synchronization active, meaning no surrounding transaction, the caches are
		// dropped at once.
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				@Override
				public void afterCommit() {
					invalidateCaches(processDefId);
				}
			});
		} else {
			invalidateCaches(processDefId);
		}
	}

	private void invalidateCaches(String processDefId) {
		cache.invalidate(processDefId);
		processSearchViewService.invalidateCacheForProcessDefId(processDefId);
	}

	@Transactional
	public DefaultProcessHeaderFieldsStatus saveProcessHeaderFields(List<ProcessHeaderField> processHeaderFields, String processDefId) {
		DefaultProcessHeaderFieldsStatus fieldsStatus = new DefaultProcessHeaderFieldsStatus();
		List<ProcessHeaderField> savedFields = new ArrayList<>();
		List<ProcessHeaderField> updatedFields = new ArrayList<>();
		List<ProcessHeaderField> deletedFields = new ArrayList<>();
		List<ProcessHeaderField> savedProcessHeaderFields = dao.getProcessHeaderFields(processDefId);
		for (ProcessHeaderField processHeaderField : processHeaderFields) {
			if (!processHeaderField.getType().isSupported()) {
				throw new ServiceException(String.format("Not supported process header type: %s", processHeaderField.getType().name()));
			}
			Optional<ProcessHeaderField> optionalSavedProcessHeaderField = savedProcessHeaderFields.
					stream().
					filter(savedField -> savedField.getType().equals(processHeaderField.getType())).
					findFirst();
			if (optionalSavedProcessHeaderField.isPresent()) {
				ProcessHeaderField savedProcessHeaderField = optionalSavedProcessHeaderField.get();
				if (!savedProcessHeaderField.getPosition().equals(processHeaderField.getPosition())) {
					// Unlike the process field service, the updated list receives the incoming
					// object, not the stored row.
					updatedFields.add(processHeaderField);
				}
				savedProcessHeaderField.setPosition(processHeaderField.getPosition());
				update(savedProcessHeaderField);
				// Removing the match leaves only types absent from the input for the delete loop
				// below.
				savedProcessHeaderFields.remove(savedProcessHeaderField);
			} else {
				save(processHeaderField);
				savedFields.add(processHeaderField);
			}
		}
		for (ProcessHeaderField processHeaderField : savedProcessHeaderFields) {
			delete(processHeaderField);
			deletedFields.add(processHeaderField);
		}

		invalidateCachesAfterCommit(processDefId);
		
		fieldsStatus.setSavedFields(savedFields);
		fieldsStatus.setUpdatedFields(updatedFields);
		fieldsStatus.setDeletedFields(deletedFields);
		return fieldsStatus;
	}

	@Override
	public List<ProcessHeaderField> getProcessHeaderFields(String processDefId) {
		// On a miss, this loads through the transactional load function set up in init.
		return cache.getUnchecked(processDefId);
	}
	
}
