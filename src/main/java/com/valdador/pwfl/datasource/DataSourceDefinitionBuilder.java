package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Builds the definition of a data source in its @Define method: the operations it supports and
 * whether it pages its results itself.
 */
public class DataSourceDefinitionBuilder extends ComponentDefinitionBuilder<DataSourceDefinitionBuilder> {

    private final Set<DataSourceOperation> operations = EnumSet.noneOf(DataSourceOperation.class);
    private boolean supportsPagination;

    public DataSourceDefinitionBuilder(Translator translator) {
        super(translator);
    }

    public DataSourceDefinitionBuilder operations(DataSourceOperation... operations) {
        this.operations.addAll(Arrays.asList(operations));
        return this;
    }

    public DataSourceDefinitionBuilder supportsPagination() {
        this.supportsPagination = true;
        return this;
    }

    @Override
    public DataSourceDefinition create() {
        return new DataSourceDefinition(super.create(), operations, supportsPagination);
    }
}
