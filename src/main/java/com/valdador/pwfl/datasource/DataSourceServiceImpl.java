/*
 * Manages data source declarations, saving, merging and deleting them through the DAO, and turns a
 * declaration into a live DataSourceInstance that is cached by declaration id. Each add or update
 * passes validateDataSource first, and each update or removal evicts the cached instance so the
 * next getDataSource call re-evaluates the stored declaration. When a declaration leaves a
 * category by update or removal, the category is deleted if this declaration was its last member.
 * getChooserValues builds on getDataSource to turn one string output column of a readable data
 * source into a list of distinct values.
 */
package com.valdador.pwfl.datasource;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowHybridCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.HybridCacheConfig;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.dao.DataSourceDeclarationDao;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@Transactional
@Provides(DataSourceService.class)
public class DataSourceServiceImpl extends BaseFinderImpl<DataSourceDeclaration, String, DataSourceDeclarationDao> implements DataSourceService {

    /**
     * Input parameter id through which getChooserValues forwards the typed value.
     */
    private static final String VALUE_INPUT_PARAMETER_ID = "value";

    @Autowired
    private DataSourceEvaluator evaluator;

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    private DataSourceCategoryService dataSourceCategoryService;

    @Autowired
    private CacheFactory cacheFactory;

    /**
     * Instances keyed by declaration id, built in init; entries expire five minutes after being
     * written, and updates, removals and invalidateDatasource evict them.
     */
    private PlusWorkflowHybridCache<String, DataSourceInstance> dataSourceIdToInstanceCache;

    /**
     * Sets the dao field inherited from BaseFinderImpl, which every lookup and write here goes
     * through.
     */
    @Autowired
    public void setDao(DataSourceDeclarationDao dao) {
        this.dao = dao;
    }

    @PostConstruct
    private void init() {
        dataSourceIdToInstanceCache = cacheFactory.createHybridCache(
                SystemCacheId.DATA_SOURCE_SERVICE_ACCESS_CACHE, SystemCacheId.DATA_SOURCE_SERVICE_INSTANCE_CACHE,
                HybridCacheConfig.builder().expireAfterWrite(Duration.ofMinutes(5)).build()
        );
    }

    /**
     * The declaration is read through the DAO on each call, but evaluation runs only on a cache
     * miss. Any failure, including an unknown id or an evaluator exception, is logged and turned
     * into a null return, which callers such as getChooserValues must check.
     */
    @Override
    public DataSourceInstance getDataSource(String declarationId) {
        try {
            DataSourceDeclaration declaration = Optional
                    .ofNullable(getDeclaration(declarationId))
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Could not find datasource declaration by id %s", declarationId)));
            return dataSourceIdToInstanceCache.get(declarationId, () -> evaluator.call(declaration));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void addDeclaration(DataSourceDeclaration declaration) {
        validateDataSource(declaration);
        dao.save(declaration);
    }

    @Override
    public void updateDeclaration(DataSourceDeclaration declaration) {
        validateDataSource(declaration);
        DataSourceDeclaration oldDeclaration = getDeclaration(declaration.getId());

        // Runs before the merge, so the old category still lists this declaration when
        // deleteCategoryIfEmpty inspects it.
        if (shouldCheckForCategoryRemoval(declaration, oldDeclaration)) {
            deleteCategoryIfEmpty(oldDeclaration);
        }

        dao.merge(declaration);
        // Evicts the instance built from the previous version of the declaration.
        dataSourceIdToInstanceCache.invalidate(declaration.getId());
    }

    public void removeDeclaration(DataSourceDeclaration declaration) {
        dao.delete(declaration);
        // Only a declaration that belonged to a category can leave one empty.
        if (declaration.getCategory() != null) {
            deleteCategoryIfEmpty(declaration);
        }
        dataSourceIdToInstanceCache.invalidate(declaration.getId());
    }

    /**
     * True only when the old declaration had a category and the new one drops it or points to
     * another id; old c1 with new null or c2 gives true, old c1 with new c1 gives false.
     */
    private boolean shouldCheckForCategoryRemoval(DataSourceDeclaration declaration, DataSourceDeclaration oldDeclaration) {
        if (oldDeclaration.getCategory() == null) {
            return false;
        }

        return declaration.getCategory() == null || !oldDeclaration.getCategory().getId().equals(declaration.getCategory().getId());
    }

    /**
     * Loads the category with its dataSourceDeclarations association and deletes it when every
     * member has this declaration's id, that is when the list is empty or holds only this
     * declaration; members [A] while handling A delete the category, [A, B] keep it.
     */
    private void deleteCategoryIfEmpty(DataSourceDeclaration declaration) {
        List<DataSourceDeclaration> dataSourceDeclarations = dataSourceCategoryService
                .get(declaration.getCategory().getId(), "dataSourceDeclarations").getDataSourceDeclarations();

        boolean shouldDelete = dataSourceDeclarations.stream()
                .allMatch(dataSourceDeclaration -> dataSourceDeclaration.getId().equals(declaration.getId()));

        if (shouldDelete) {
            dataSourceCategoryService.delete(declaration.getCategory().getId());
        }
    }

    public DataSourceDeclaration getDeclaration(String declarationId) {
        return dao.get(declarationId);
    }

    @Override
    public List<DataSourceDeclaration> getDeclarations() {
        return dao.getAll();
    }

    /**
     * Exact match on the type column, used by invalidateDatasource to find every declaration of
     * one data source type.
     */
    public List<DataSourceDeclaration> getDeclarations(String type) {
        DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        dc.add(Restrictions.eq("type", type));
        return findByCriteria(dc);
    }

    public CountedResult<DataSourceDeclaration> getDeclarations(Pagination pagination) {
        return getDeclarations(null, pagination);
    }

    /**
     * A null filter adds no restriction, so all declarations are paged; counting and paging are
     * left to getCountedResult from the base class.
     */
    public CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination) {
        DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        if (filters != null) {
            dc.add(filters.buildCriterion());
        }
        return getCountedResult(dc, pagination);
    }

    /**
     * Removes data source instances of data source declarations of the given type.
     *
     * @param dataSourceType data source type
     */
    @Override
    public void invalidateDatasource(String dataSourceType) {
        // Only the ids are needed, since the instance cache is keyed by declaration id.
        List<DataSourceDeclaration> dataSourcesByType = getDeclarations(dataSourceType);
        List<String> dataSourceKeysToInvalidate = dataSourcesByType.stream().map(DataSourceDeclaration::getId).toList();
        dataSourceIdToInstanceCache.invalidateAll(dataSourceKeysToInvalidate);
    }

    /**
     * Each failed precondition yields an empty list rather than an exception: blank ids, an
     * unknown declaration, an operation other than READ (a null operation counts as readable), an
     * instance that failed to evaluate, or no output parameter with this id and type "string".
     */
    public List<String> getChooserValues(String datasourceId, String outputParameterId, String value) {
        if (StringUtils.isBlank(datasourceId) || StringUtils.isBlank(outputParameterId)) {
            return Collections.emptyList();
        }
        DataSourceDeclaration declaration = getDeclaration(datasourceId);
        if (declaration == null) {
            return Collections.emptyList();
        }
        DataSourceOperation operation = declaration.getOperation();
        if (operation != null && operation != DataSourceOperation.READ) {
            return Collections.emptyList();
        }
        DataSourceInstance instance = getDataSource(datasourceId);
        if (instance == null) {
            return Collections.emptyList();
        }
        boolean outputParameterExists = instance.getOutputParameters().stream()
                .anyMatch(parameter -> outputParameterId.equals(parameter.getId())
                        && "string".equals(parameter.getType()));
        if (!outputParameterExists) {
            return Collections.emptyList();
        }
        // The value is forwarded only when the data source declares a "value" input and the value
        // is not blank; otherwise the data source runs with no parameters.
        Map<String, String> parameters = Collections.emptyMap();
        boolean hasValueInputParameter = instance.getInputParameters().stream()
                .anyMatch(parameter -> VALUE_INPUT_PARAMETER_ID.equals(parameter.getId()));
        if (hasValueInputParameter && StringUtils.isNotBlank(value)) {
            parameters = Collections.singletonMap(VALUE_INPUT_PARAMETER_ID, value);
        }
        CountedResult<Map<String, Object>> result = instance.execute(parameters, null);
        if (result == null || result.getData() == null) {
            return Collections.emptyList();
        }
        // Rows lacking the column or holding a blank value are dropped and duplicates removed in
        // first-seen order; column values "a", null, " ", "a", "b" give ["a", "b"].
        return result.getData().stream()
                .map(row -> row.get(outputParameterId))
                .filter(Objects::nonNull)
                .map(Object::toString)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Checks run in order: the id, then string output column ids, then the registered type and its
     * optional type-specific validator; the first failure throws, so the caller never reaches its
     * save or merge.
     */
    @SuppressWarnings("unchecked")
    private void validateDataSource(DataSourceDeclaration dataSource) {
        String id = dataSource.getId();

        // Characters reserved in URLs may not appear anywhere in the id; the error message lists
        // all of them.
        List<String> invalidUrlCharacters = Arrays.asList("?", "/", "#", ":", "[", "]", "@", "\\");
        if (invalidUrlCharacters.stream().anyMatch(id::contains)) {
            throw new DataSourceValidateException(
                    MessageHelper.getMessage("Uzyto_niedozwolonych_znakow_w_id_zrodla_danych",
                            String.join(", ", invalidUrlCharacters))
            );
        }

        List<String> invalidIdCharacters = Arrays.asList("[", ".");
        if (dataSource.getParameter("queryResultColumnsId") != null) {
            // The parameter value is cast to a list of ParameterValue; each string-typed entry is
            // an output column id and must not contain "[" or ".".
            List<ParameterValue> outParams = (List<ParameterValue>) dataSource.getParameter("queryResultColumnsId").getValue();
            for (ParameterValue param : outParams) {
                if (param.getType().equals(Types.STRING)
                        && invalidIdCharacters.stream().anyMatch(param.getValue().toString()::contains)) {
                    throw new DataSourceValidateException(
                            MessageHelper.getMessage("Uzyto_niedozwolonych_znakow_w_id_parametrow_wyjsciowych",
                                    String.join(", ", invalidIdCharacters))
                    );
                }
            }
        }

        // An unregistered type fails validation outright; a registered type without a validator
        // passes on the character checks alone.
        InvocableDataSource invocableDataSource = componentRegistry.getDataSource(dataSource.getType());
        if (invocableDataSource == null) {
            throw new ComponentNotRegisteredException("Declared data source [" + dataSource.getType() + "] is not registered.");
        }
        Optional<DataSourceValidator> validator = invocableDataSource.getValidator();
        if (validator.isPresent()) {
            validator.get().validate(dataSource);
        }
    }

}
