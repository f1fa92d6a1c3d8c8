/*
 * Holds one non-null Definition and its child nodes, forming a tree that is built by repeated
 * addChildren calls.
 */
package com.valdador.pwfl.favourites.view.support;

import com.valdador.pwfl.favourites.view.Definition;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

import org.springframework.util.Assert;

@Getter
public class DefinitionsTreeNode {

    private Definition definition;

    /**
     * Children stay in insertion order, and a node already added (the same instance, since equals
     * is not overridden) is not added twice.
     */
    private Set<DefinitionsTreeNode> childrens = new LinkedHashSet<>();

    public DefinitionsTreeNode(Definition definition) {
        Assert.notNull(definition, "Definition must not be null");
        this.definition = definition;
    }

    public void addChildren(DefinitionsTreeNode node) {
        if (node != null) {
            childrens.add(node);
        }
    }

}
