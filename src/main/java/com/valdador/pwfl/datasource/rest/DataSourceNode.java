package com.valdador.pwfl.datasource.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A node of the data source tree: a category (with children) or a declaration (a leaf with the data
 * source id and its parameter values).
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class DataSourceNode {

    private String id;
    private String name;
    private String description;
    private List<DataSourceNode> children;
    private boolean category;
    private boolean leaf;
    private boolean expanded;
    private Integer order;
    private String datasourceId;
    private List<String> parameters;

    public DataSourceNode(String id, String name, String description, Collection<DataSourceNode> children) {
        this(id, name, description, children, false);
    }

    public DataSourceNode(String id, String name, String description, Collection<DataSourceNode> children, boolean category) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.children = children != null ? new ArrayList<>(children) : null;
        this.category = category;
        this.leaf = children == null;
    }
}
