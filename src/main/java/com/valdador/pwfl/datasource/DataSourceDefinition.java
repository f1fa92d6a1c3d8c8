/*
 * Extends a component definition with a read-only set of supported operations and a paging flag.
 * The copy constructor carries both over, along with the source, the deprecation flag and the
 * replacement.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinition;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Definition of a data source component: the component definition, the operations the data source
 * supports and whether it pages its results itself.
 */
public class DataSourceDefinition extends ComponentDefinition {

    private final Set<DataSourceOperation> operations;
    private final Boolean supportsPagination;

    public DataSourceDefinition(ComponentDefinition definition, Set<DataSourceOperation> operations, Boolean supportsPagination) {
        super(definition);
        // Null or empty becomes the shared empty set, because EnumSet.copyOf throws on an empty
        // collection that is not an EnumSet. Otherwise the set is copied and wrapped as
        // unmodifiable, so later changes to the argument are not seen.
        this.operations = operations == null || operations.isEmpty() ? Collections.emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(operations));
        this.supportsPagination = supportsPagination;
    }

    protected DataSourceDefinition(DataSourceDefinition definition) {
        this(definition, definition.operations, definition.supportsPagination);
        setSource(definition.getSource());
        setDeprecated(definition.isDeprecated());
        setComponentReplacement(definition.getComponentReplacement());
    }

    public Set<DataSourceOperation> getOperations() {
        return operations;
    }

    public Boolean getSupportsPagination() {
        return supportsPagination;
    }
}
