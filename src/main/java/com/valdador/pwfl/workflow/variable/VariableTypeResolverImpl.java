/*
 * Maps XPDL formal parameters and data fields to Types and memoizes each result in one Guava
 * cache. The cache key is package id, package internal version, process definition id and variable
 * id, and entries expire after a day without access. Formal parameters are mapped by their basic
 * type alone, to scalar types only. Data fields are also checked for membership in the variable
 * sets that VariableSetsDiscoverer finds, which selects the array form, and STRING fields are
 * refined by their SUBTYPE and FORMAT or DT_FORMAT extended attributes. Unrecognised types fall
 * back to STRING or STRING_ARRAY.
 */
package com.valdador.pwfl.workflow.variable;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variableset.VariableSetsDiscoverer;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Component;

@Component
public class VariableTypeResolverImpl implements VariableTypeResolver {

    /**
     * These are compared with the upper-cased XPDL basic type, so "integer" matches too.
     */
    private static final String INTEGER_TYPE = "INTEGER";
    private static final String FLOAT_TYPE = "FLOAT";
    private static final String STRING_TYPE = "STRING";
    private static final String BOOLEAN_TYPE = "BOOLEAN";
    private static final String DATETIME_TYPE = "DATETIME";

    /**
     * These are compared with upper-cased SUBTYPE values.
     */
    private static final String FLOAT_SUBTYPE = "FLOAT";
    private static final String AMOUNT_SUBTYPE = "AMOUNT";
    private static final String DATE_SUBTYPE = "DATE";
    private static final String INTEGER_SUBTYPE = "INTEGER";

    private Cache<VariableCacheKey, Type<?>> cache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS).build();

    @Override
    @SneakyThrows
    public Type<?> guessType(FormalParameter parameter, Package pack, String processDefId) {
        VariableCacheKey key = new VariableCacheKey(pack, processDefId, parameter.getId());
        // Cache.get with a loader throws the checked ExecutionException, which SneakyThrows
        // rethrows undeclared; the loader runs only on a miss.
        return cache.get(key, () -> resolveType(parameter));
    }

    private Type<?> resolveType(FormalParameter parameter) {
        // The chain assumes the parameter's data type is a basic type.
        final String basicType = parameter.getDataType().getDataTypes().getBasicType().getType().toUpperCase();

        if (INTEGER_TYPE.equals(basicType)) {
            return Types.INTEGER;
        }

        if (FLOAT_TYPE.equals(basicType)) {
            return Types.FLOAT;
        }

        if (DATETIME_TYPE.equals(basicType)) {
            return Types.DATETIME;
        }

        if (BOOLEAN_TYPE.equals(basicType)) {
            return Types.BOOLEAN;
        }

        // Anything else, including STRING itself, maps to STRING; parameters never get array
        // types.
        return Types.STRING;
    }

    @Override
    @SneakyThrows
    public Type<?> guessType(DataField field) {
        // The key is built from the field's own parent chain, so no package or process id needs to
        // be passed.
        return cache.get(new VariableCacheKey(field), () -> resolveType(field));
    }

    private Type<?> resolveType(DataField field) {
        // This is computed up front because every branch below picks between a scalar form and an
        // array form.
        final boolean array = isArrayType(field);
        final String basicType = field.getDataType().getDataTypes().getBasicType().getType().toUpperCase();

        if (INTEGER_TYPE.equals(basicType)) {
            return array ? Types.INTEGER_ARRAY : Types.INTEGER;
        }

        if (FLOAT_TYPE.equals(basicType)) {
            return array ? Types.FLOAT_ARRAY : Types.FLOAT;
        }

        if (DATETIME_TYPE.equals(basicType)) {
            return array ? Types.DATETIME_ARRAY : Types.DATETIME;
        }

        if (BOOLEAN_TYPE.equals(basicType)) {
            return array ? Types.BOOLEAN_ARRAY : Types.BOOLEAN;
        }

        if (STRING_TYPE.equals(basicType)) {
            final String subType = getAttribute(field, "SUBTYPE");
            if (subType == null) {
                return array ? Types.STRING_ARRAY : Types.STRING;
            }

            // For example, SUBTYPE "amount" with FORMAT "#,##0.00" contains "." and gives FLOAT,
            // while "#,##0" gives INTEGER. With neither FORMAT nor DT_FORMAT set, the result is
            // FLOAT.
            if (AMOUNT_SUBTYPE.equals(subType) || FLOAT_SUBTYPE.equals(subType)
                    || INTEGER_SUBTYPE.equals(subType)) {
                // FORMAT wins; DT_FORMAT is read only when FORMAT is absent.
                String format = getAttribute(field, "FORMAT");
                if (format == null) {
                    format = getAttribute(field, "DT_FORMAT");
                }
                if (format == null || format.contains(".")) {
                    return array ? Types.FLOAT_ARRAY : Types.FLOAT;
                } else {
                    return array ? Types.INTEGER_ARRAY : Types.INTEGER;
                }
            }
            // Other subtypes fall through to the STRING result below.
            if (DATE_SUBTYPE.equals(subType)) {
                return array ? Types.DATE_ARRAY : Types.DATE;
            }
        }

        return array ? Types.STRING_ARRAY : Types.STRING;
    }

    @Override
    public boolean isArrayType(DataField field) {
        // Assumes the field's grandparent is a WorkflowProcess, otherwise the cast throws
        // ClassCastException. Each call rediscovers all variable sets of that process, and
        // guessType(DataField) calls it only on a cache miss.
        WorkflowProcess process = (WorkflowProcess) field.getParent().getParent();
        return new VariableSetsDiscoverer(process)
                .discover().getAllVariables().contains(field.getId());
    }

    private String getAttribute(DataField field, final String attribute) {
        // A missing attribute container, attribute or value each yield null; values are
        // upper-cased for case-insensitive comparison.
        ExtendedAttributes attrs = field.getExtendedAttributes();
        if (attrs == null) {
            return null;
        }

        ExtendedAttribute attr = attrs
                .getFirstExtendedAttributeForName(attribute);

        if (attr == null) {
            return null;
        } else {
            final String value = attr.getVValue();
            if (value == null) {
                return null;
            } else {
                return value.toUpperCase();
            }
        }
    }

    /**
     * Lombok builds equals and hashCode from the four fields, so separately built keys with equal
     * values hit the same entry.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    class VariableCacheKey {

        private String packageId;
        private String packageVersion;
        private String processDefId;
        private String variableId;

        public VariableCacheKey(DataField field) {
            WorkflowProcess process = (WorkflowProcess) field.getParent().getParent();
            // The package sits two levels above the process, just as the process sits two levels
            // above the field.
            Package pack = (Package) process.getParent().getParent();
            packageId = pack.getId();
            // Including the internal version means versions of one package id are cached
            // separately.
            packageVersion = pack.getInternalVersion();
            processDefId = process.getId();
            variableId = field.getId();
        }

        public VariableCacheKey(Package pack, String processDefId, String variableId) {
            this(pack.getId(), pack.getInternalVersion(), processDefId, variableId);
        }
    }
}
