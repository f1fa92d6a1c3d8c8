/*
 * Manages the ordered list of process fields for each process definition and optional activity,
 * stored through the dao and cached in memory per (process, activity) key. saveProcessField stores
 * a single field and saveProcessFields replaces a whole set; both then drop the matching cache
 * entry and the search view cache of the process. Every read goes through filterProcessFields. It
 * drops fields whose variable id no longer names a data field of the XPDL workflow process,
 * renumbers the remaining fields and writes them back through saveProcessFields.
 * getProcessFieldsForActivity first tries the activity key and falls back to the process-level
 * key, whose activity id is null.
 */
package com.valdador.pwfl.administration.processField;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.search.dynamic.ProcessSearchViewService;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@Provides(ProcessFieldService.class)
@Transactional
public class ProcessFieldServiceImpl extends EditableServiceImpl<ProcessField, Long, ProcessFieldDao> implements ProcessFieldService {
	
	@Autowired
	private ProcessSearchViewService processSearchViewService;
	
	@Autowired
	private CacheFactory cacheFactory;

	/**
	 * Values come from getProcessFieldsForCache, so they have already been filtered against the
	 * XPDL definition.
	 */
	private PlusWorkflowCache<ProcessFieldCacheKey, List<ProcessField>> cache;
	
	@PostConstruct
	private void init() {
		// Entries become due for reload through the load function 30 seconds after they are
		// written, and they expire one hour after they are written.
		cache = cacheFactory.createInMemoryCache(
				SystemCacheId.PROCESS_FIELD_CACHE,
				InMemoryCacheConfig.
					builder().
					refreshAfterWrite(Duration.ofSeconds(30)).
					expireAfterWrite(Duration.ofHours(1)).
					loadFunction(cacheKey -> this.getProcessFieldsForCache((ProcessFieldCacheKey) cacheKey)).
					build());
	}
	
	@Autowired
	public void setDao(ProcessFieldDao dao) {
		this.dao = dao;
	}

	/**
	 * The load function goes through getProcessFields, so loading a key can also write corrected
	 * positions to the database.
	 */
	private List<ProcessField> getProcessFieldsForCache(ProcessFieldCacheKey key) {
		return this.getProcessFields(key.getProcessDefinitionId(), key.getActivityDefinitionId());
	}

	@Override
	public void saveProcessField(ProcessField processField) {
		// An existing row only gets its position changed; every other value on the incoming object
		// is ignored for that row.
		Optional<ProcessField> savedProcessField = dao.getProcessField(processField.getProcessDefId(), processField.getActivityDefId(), processField.getVariableId());
		if (savedProcessField.isPresent()) {
			ProcessField processFieldInBase = savedProcessField.get();
			processFieldInBase.setPosition(processField.getPosition());
			update(processFieldInBase);
		} else {
			save(processField);
		}
		
		// This only drops the key for this exact activity id, and a null activity id drops the
		// process-level key.
		cache.invalidate(new ProcessFieldCacheKey(processField.getProcessDefId(), processField.getActivityDefId()));
		processSearchViewService.invalidateCacheForProcessDefId(processField.getProcessDefId());
	}
	
	/**
	 * Treats processFields as the complete wanted set for the pair. Inputs are matched to stored
	 * rows by variable id: a matched row takes the new position, an unmatched input is inserted,
	 * and a stored row with no input is deleted. For example, stored A@1, B@2 and input B@1, C@2
	 * give B updated, C saved and A deleted.
	 */
	public DefaultProcessFieldsStatus saveProcessFields(List<ProcessField> processFields, String processDefId, String activityDefId) {
		DefaultProcessFieldsStatus fieldsStatus = new DefaultProcessFieldsStatus();
		List<ProcessField> savedFields = new ArrayList<>();
		List<ProcessField> updatedFields = new ArrayList<>();
		List<ProcessField> deletedFields = new ArrayList<>();
		List<ProcessField> savedProcessFields = dao.getProcessFields(processDefId, activityDefId);
		for (ProcessField processField : processFields) {
			Optional<ProcessField> optionalSavedProcessField = savedProcessFields.
					stream().
					filter(savedField -> savedField.getVariableId().equals(processField.getVariableId())).
					findFirst();
			if (optionalSavedProcessField.isPresent()) {
				ProcessField savedProcessField = optionalSavedProcessField.get();
				if (!savedProcessField.getPosition().equals(processField.getPosition())) {
					// Only rows whose position really changed are reported as updated, but every
					// matched row is still passed to update.
					updatedFields.add(savedProcessField);
				}
				savedProcessField.setPosition(processField.getPosition());
				update(savedProcessField);
				// Removing the matched row leaves only unmatched stored rows for the delete loop.
				// A later input with the same variable id then finds no match and is inserted.
				savedProcessFields.remove(savedProcessField);
			} else {
				save(processField);
				savedFields.add(processField);
			}
		}
		for (ProcessField processField : savedProcessFields) {
			delete(processField);
			deletedFields.add(processField);
		}

		cache.invalidate(new ProcessFieldCacheKey(processDefId, activityDefId));
		processSearchViewService.invalidateCacheForProcessDefId(processDefId);
		
		fieldsStatus.setSavedFields(savedFields);
		fieldsStatus.setUpdatedFields(updatedFields);
		fieldsStatus.setDeletedFields(deletedFields);
		return fieldsStatus;
	}

	@Override
	public List<ProcessField> getProcessFields(String processDefId, String activityDefId) {
	    // Reads straight from the database, without the cache, and then applies the XPDL filter.
	    List<ProcessField> processFields = dao.getProcessFields(processDefId, activityDefId);
	    return filterProcessFields(processFields,processDefId,activityDefId);
	}

	@Override
	public List<ProcessField> getProcessFieldsForActivity(String processDefId, String activityDefId) {
		List<ProcessField> processFieldsForActivity = cache.getUnchecked(new ProcessFieldCacheKey(processDefId, activityDefId));
		// A null or empty activity list falls through to the fields defined for the whole process.
		if (!CollectionUtils.isEmpty(processFieldsForActivity)) {
			return filterProcessFields(processFieldsForActivity,processDefId,activityDefId);
		}
		
		List<ProcessField> processFieldsForProcess = cache.getUnchecked(new ProcessFieldCacheKey(processDefId, null));
		return filterProcessFields(processFieldsForProcess,processDefId,null);
	}

	/**
	 * Keeps only the fields whose variable id is a data field of the workflow process. If any are
	 * dropped, the rest are sorted by position, renumbered from 1 and saved. For example,
	 * positions 1, 2, 3 with the variable at 2 gone become 1, 2. The position setter changes the
	 * given objects themselves, including the elements of a cached list.
	 */
	private List<ProcessField> filterProcessFields(List<ProcessField> processFields, String processDefId, String activityDefId){
		org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
        List<ProcessField> filteredProcessFields = processFields.
                stream().
                filter(processField -> {
                    DataField dataField = workflowProcess.getDataField(processField.getVariableId());
                    return dataField != null;
                }).
                collect(Collectors.toList());

        if(filteredProcessFields.size() != processFields.size()) {
            filteredProcessFields.sort(Comparator.comparingInt(ProcessField::getPosition));
            for(int i = 0;i < filteredProcessFields.size(); i++){
               filteredProcessFields.get(i).setPosition(i+1);
            }
            // Persists the new positions and deletes the stale rows, because saveProcessFields
            // removes every stored row that is absent from the filtered list. It also drops this
            // pair's cache entry.
            saveProcessFields(filteredProcessFields, processDefId, activityDefId);
        }
        return filteredProcessFields;
    }
}
