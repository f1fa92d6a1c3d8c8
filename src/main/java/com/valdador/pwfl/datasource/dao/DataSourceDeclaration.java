/*
 * JPA entity of a configured data source, mapped through its getters (property access), so every
 * column annotation sits on a getter and the plain fields themselves are not mapped. The id and
 * the parameter map are held by ComponentDeclaration. The parameters reach the database only
 * through the protected getParametersData/setParametersData pair, which turns the map into bytes
 * with one shared reader and back again when a row is loaded. The category link is the owning side
 * of the category's declaration list and loads lazily.
 */
package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclarationReader;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclarationReaderImpl;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Map;

import lombok.Builder;

/**
 * A configured data source: its own id, the type (id of the data source component), the
 * parameters given to the component and how its results are served (operation, caching, semicolon
 * replacement). The parameters are stored as JSON in one column.
 */
@Entity
@Table(name = "pm_datasource_declaration")
@Access(AccessType.PROPERTY)
public class DataSourceDeclaration extends ComponentDeclaration {

    /**
     * One reader shared by all instances, used both to serialize the parameter map for storage and
     * to deserialize it on load.
     */
    private static final ParameterDeclarationReader PARAMETERS_READER = new ParameterDeclarationReaderImpl();

    /** Id held until the persistence layer sets the stored one. */
    private static final String UNSET_ID = "unset";

    private String type;
    private String name;
    private String description;
    private DataSourceOperation operation;
    private String replaceSemicolonsChar;
    private Boolean allowCache;
    private Long cacheExpirationDelaySec;
    private DataSourceCategory category;

    /**
     * Needed by JPA to build an instance before filling its properties; the placeholder id is
     * replaced when the persistence layer calls setId with the stored value.
     */
    protected DataSourceDeclaration() {
        super(UNSET_ID);
    }

    @Builder
    public DataSourceDeclaration(String id, String type, String name, String description, DataSourceOperation operation,
                                 String replaceSemicolonsChar, Map<String, ParameterDeclaration> parameters, Boolean allowCache,
                                 Long cacheExpirationDelaySec, DataSourceCategory dataSourceCategory) {
        super(id);
        this.type = type;
        this.name = name;
        this.description = description;
        this.operation = operation;
        this.replaceSemicolonsChar = replaceSemicolonsChar;
        // A null map skips setParameters, so the parameters keep whatever the superclass
        // constructor left instead of being set to null.
        if (parameters != null) {
            setParameters(parameters);
        }
        this.allowCache = allowCache;
        this.cacheExpirationDelaySec = cacheExpirationDelaySec;
        this.category = dataSourceCategory;
    }

    @Id
    @Column(name = "id", nullable = false)
    @Override
    public String getId() {
        return super.getId();
    }

    @Override
    public void setId(String id) {
        super.setId(id);
    }

    @Column(name = "type", nullable = false)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "description", length = 4000)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Enumerated(EnumType.STRING)
    @Column(name = "operation")
    public DataSourceOperation getOperation() {
        return operation;
    }

    public void setOperation(DataSourceOperation operation) {
        this.operation = operation;
    }

    @Column(name = "replace_semicolons_char")
    public String getReplaceSemicolonsChar() {
        return replaceSemicolonsChar;
    }

    public void setReplaceSemicolonsChar(String replaceSemicolonsChar) {
        this.replaceSemicolonsChar = replaceSemicolonsChar;
    }

    @Column(name = "allow_cache")
    public Boolean getAllowCache() {
        return allowCache;
    }

    public void setAllowCache(Boolean allowCache) {
        this.allowCache = allowCache;
    }

    @Column(name = "cache_expiration_delay_sec")
    public Long getCacheExpirationDelaySec() {
        return cacheExpirationDelaySec;
    }

    public void setCacheExpirationDelaySec(Long cacheExpirationDelaySec) {
        this.cacheExpirationDelaySec = cacheExpirationDelaySec;
    }

    /**
     * Owning side of the category link: the category_id column follows this getter, and the lazy
     * fetch loads the category only when it is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "category_id")
    public DataSourceCategory getCategory() {
        return category;
    }

    public void setCategory(DataSourceCategory category) {
        this.category = category;
    }

    /**
     * The parameters as stored: JSON written by the parameter serializer.
     */
    @Column(name = "parameters")
    protected byte[] getParametersData() {
        // Serializes on every read of the property, so the stored bytes reflect the parameter map
        // as it is when the persistence layer reads it.
        return PARAMETERS_READER.serializeAsBytes(getParameters());
    }

    /**
     * Null or empty data, such as a NULL column, leaves the current parameters untouched instead
     * of deserializing nothing.
     */
    protected void setParametersData(byte[] data) {
        if (data != null && data.length > 0) {
            setParameters(PARAMETERS_READER.deserialize(data));
        }
    }
}
