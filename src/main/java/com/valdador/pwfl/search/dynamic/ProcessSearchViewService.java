/*
 * Builds and caches the ready-made search forms for each process definition, one per view type.
 * For a definition id it takes every registered provider's template form, clones it and fills in
 * that process's id and its configured process fields as shown, filterable columns. Results are
 * kept in an in-memory cache keyed by definition id, which loads on demand through
 * getViewsForProcessDefId. Callers read a view through findViewForProcessDefIdAndType, drop stale
 * entries with invalidateCacheForProcessDefId, and can turn a view's form into a Base64 string
 * with encodeSearchFormModel.
 */
package com.valdador.pwfl.search.dynamic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.process.variables.ProcessVariableService;
import com.valdador.pwfl.search.dynamic.definition.DynamicViewDefinitionProvider;
import com.valdador.pwfl.util.Throwing;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.castor.core.util.Assert;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProcessSearchViewService {

    @Autowired
    private ProcessVariableService processVariableService;

    @Autowired
    private ProcessFieldService processFieldService;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private List<DynamicViewDefinitionProvider> dynamicViewDefinitionProviders;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Assigned in init, so it is null until the container has run the PostConstruct step.
     */
    private PlusWorkflowCache<String, List<ProcessSearchView>> cache;

    @PostConstruct
    public void init() {
        // The cache loads missing keys by calling getViewsForProcessDefId and is configured with a
        // five-minute refresh and a sixty-minute expiry after write.
        InMemoryCacheConfig<String, List<ProcessSearchView>> cacheConfig = InMemoryCacheConfig.<String, List<ProcessSearchView>>builder()
                .loadFunction(this::getViewsForProcessDefId)
                .refreshAfterWrite(Duration.ofMinutes(5))
                .expireAfterWrite(Duration.ofMinutes(60))
                .build();
        this.cache = cacheFactory.createInMemoryCache(SystemCacheId.PROCESS_SEARCH_VIEW_CACHE, cacheConfig);
    }

    public List<ProcessSearchView> getViewsForProcessDefId(String processDefinitionId) {
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
        // The check fails for an unknown definition id; through the cache that failure reaches the
        // catch in findViewForProcessDefIdAndType.
        Assert.notNull(workflowProcess, messageHelper.getMessage("Nie_znaleziono_pakietu_dla_procesu"));

        List<SearchFormVariableDefinitionDto> processVariables = processVariableService.getVariablesForProcessDefinition(processDefinitionId);
        // Each configured process field is matched to the process variable with the same id; a
        // field whose variable id has no match makes get() throw NoSuchElementException and the
        // load fails.
        final List<SearchFormVariableDefinitionDto> processFields = processFieldService.getProcessFields(processDefinitionId, null).stream()
                .map(processField -> processVariables.stream()
                        .filter(processVariable -> processVariable.getId().equals(processField.getVariableId()))
                        .findFirst()
                        .get())
                .collect(Collectors.toList());

        List<ProcessSearchView> processSearchViewsForProcessDefinitionId = new ArrayList<>();
        // Collectors.toMap throws IllegalStateException if two providers report the same type, so
        // each view type may have only one provider.
        Map<ProcessSearchViewType, SearchFormModelDto> processSearchViewDefinitions = dynamicViewDefinitionProviders.stream()
                .collect(
                        Collectors.toMap(DynamicViewDefinitionProvider::getType, dynamicViewDefinitionProvider -> dynamicViewDefinitionProvider.buildSearchFormModelDtoForProcessDefId(processDefinitionId))
                );
        // The resulting list follows the map's iteration order, not the order of the provider
        // list.
        processSearchViewDefinitions.entrySet()
                .forEach(entry -> {
                    ProcessSearchViewType processSearchViewType = entry.getKey();
                    SearchFormModelDto searchFormModelDto = buildSearchFormModelForProcessDefinition(entry.getValue(), processDefinitionId, processFields);
                    ProcessSearchView processSearchView = new ProcessSearchView(processDefinitionId, processSearchViewType, searchFormModelDto);
                    processSearchViewsForProcessDefinitionId.add(processSearchView);
        });
        return processSearchViewsForProcessDefinitionId;
    }

    /**
     * Copies the provider's template and adds the process id and one search variable per process
     * field, so the same template can serve every process.
     */
    private SearchFormModelDto buildSearchFormModelForProcessDefinition(SearchFormModelDto searchFormModelDtoTemplate, String processDefinitionId, List<SearchFormVariableDefinitionDto> processFields) {
        SearchFormModelDto searchFormModelDto;
        try {
            // Work happens on the clone rather than on the object the provider returned, since the
            // steps below set process-specific values on it.
            searchFormModelDto = searchFormModelDtoTemplate.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("Search form model could not be cloned", e);
        }
        List<VariableSearchModelDto> variables = new ArrayList<>();
        // The id is set in both the process-details part and the variables part of the form.
        searchFormModelDto.getProcessDetailsSearchModel().getProcessDefinitionId().setValue(processDefinitionId);
        searchFormModelDto.getProcessVariablesSearchModel().setProcessDefinitionId(processDefinitionId);

        processFields.forEach(processField -> {
            ValueSearchModelDto value = new ValueSearchModelDto();
            value.setType(processField.getRawType());
            value.setSubType(processField.getRawSubType());
            value.setArray(processField.getIsArray());
            // Numeric fields get range search; a field with raw type "STRING" and sub type
            // "INTEGER" still counts, because the sub type alone matches.
            boolean isRangeActive = StringUtils.equals(processField.getRawType(), "FLOAT")
                    || StringUtils.equals(processField.getRawType(), "INTEGER")
                    || StringUtils.equals(processField.getRawSubType(), "FLOAT")
                    || StringUtils.equals(processField.getRawSubType(), "INTEGER");
            value.setRangeActive(isRangeActive);

            ExtraValueSearchModelDto extraValueSearchModel = new ExtraValueSearchModelDto();
            extraValueSearchModel.setShowColumn(true);
            extraValueSearchModel.setShowFilter(true);
            // Every added field gets the same position 999 and is both shown as a column and
            // offered as a filter.
            extraValueSearchModel.setPosition(999);
            value.setExtraValueSearchModel(extraValueSearchModel);

            variables.add(new VariableSearchModelDto(processField.getId(), processField.getName(), value));
        });
        // This replaces whatever variable list the template had with the fields built above.
        searchFormModelDto.getProcessVariablesSearchModel().setVariables(variables);
        return searchFormModelDto;
    }

    /**
     * Returns the view of the given type from the cached list, or empty when none of that type
     * exists.
     */
    public Optional<ProcessSearchView> findViewForProcessDefIdAndType(String processDefId, ProcessSearchViewType type) {
        try {
            return cache.get(processDefId).stream()
                    .filter(processSearchView -> processSearchView.getType().equals(type))
                    .findFirst();
        } catch (Exception e) {
            log.error(String.format("Error occurred on accessing dynamic view cache for process definition id: %s", processDefId), e);
            return Optional.empty();
        }
    }

    /**
     * Removes the cached list so the next lookup rebuilds it from the current process
     * configuration.
     */
    public void invalidateCacheForProcessDefId(String processDefId) {
        cache.invalidate(processDefId);
    }

    /**
     * Serialises the view's form to JSON with a fresh ObjectMapper and encodes its UTF-8 bytes as
     * standard Base64.
     */
    public String encodeSearchFormModel(ProcessSearchView processSearchView) {
        SearchFormModelDto searchFormModelDto = processSearchView.getSearchFormModelDto();
        ObjectMapper objectMapper = new ObjectMapper();
        String searchFormModelDtoJson = Throwing.throwing(objectMapper::writeValueAsString).apply(searchFormModelDto);
        return Base64.getEncoder().encodeToString(searchFormModelDtoJson.getBytes(StandardCharsets.UTF_8));
    }
}
