/*
 * Resolves a declaration to the InvocableDataSource registered for its type, builds parameters
 * with the inherited buildParameters, and invokes it. The declaration's settings are then copied
 * onto the returned instance, and the instance is wrapped in a DataSourceInstanceWrapper that adds
 * caching and paging. A DataSourceContext holding the declared operation stays active for the
 * whole call.
 */
package com.valdador.pwfl.datasource;

import com.google.common.collect.Maps;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DataSourceEvaluatorImpl extends ComponentEvaluator implements DataSourceEvaluator {

    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    public DataSourceEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public DataSourceInstance call(DataSourceDeclaration declaration) {
        // The context is activated before the lookup, so the invocation sees the operation; the
        // finally block deactivates it even when the lookup or the invocation throws.
        DataSourceContext context = DataSourceContext.activate(declaration.getOperation());
        try {
            InvocableDataSource dataSource = componentRegistry.getDataSource(declaration.getType());
            if (dataSource == null) {
                throw new ComponentNotRegisteredException("Declared data source[" + declaration.getType() + "] is not registered.");
            }
            String customDescription = declaration.getShortenedCustomDescription();
            log.info("Evaluating data source [{}, customDescription={}]", dataSource, customDescription);
            Parameters parameters = buildParameters(declaration, dataSource, Maps.newHashMap(), null);
            // The result is cast to AbstractDataSourceInstance, so a data source that returns any
            // other DataSourceInstance fails here with a ClassCastException.
            AbstractDataSourceInstance dataSourceInstance = (AbstractDataSourceInstance) dataSource.invokeWithResult(parameters, context);
            dataSourceInstance.setDataSourceIdIfEmpty(declaration.getId());
            dataSourceInstance.setDataSourceOperationIfEmpty(declaration.getOperation());
            dataSourceInstance.setDataSourceReplaceSemicolonsCharIfEmpty(declaration.getReplaceSemicolonsChar());
            dataSourceInstance.setDataSourceAllowCacheIfEmpty(declaration.getAllowCache());
            // Unlike the other settings, the pagination flag always comes from the registered
            // definition, not from the declaration.
            dataSourceInstance.setSupportsPagination(dataSource.getSupportsPagination());
            // These values must be on the instance before it is wrapped, because the wrapper's
            // constructor reads the expiry delay, and its reads check the cache and pagination
            // flags.
            dataSourceInstance.setDataSourceCacheExpireDelayIfEmpty(declaration.getCacheExpirationDelaySec());
            return new DataSourceInstanceWrapper(dataSourceInstance, cacheFactory);
        } finally {
            DataSourceContext.deactivate();
        }
    }

}
