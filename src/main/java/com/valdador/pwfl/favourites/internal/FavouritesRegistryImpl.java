/*
 * Holds the live list of favourite handlers and answers lookups over it: which handler takes a
 * type, which definition matches a type and parameter, a flat list of definitions, and a tree of
 * definitions linked by parent type. Handler beans of this context are added at startup, and
 * plugin modules add and remove their handlers later. Each handler's definitions are asked for
 * once and then served from the definition cache, keyed by handler class.
 */
package com.valdador.pwfl.favourites.internal;

import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.FavouritesDefinitionCache;
import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.NestedDefinition;
import com.valdador.pwfl.favourites.view.Parameter;
import com.valdador.pwfl.favourites.view.support.DefinitionsTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.core.OrderComparator;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class FavouritesRegistryImpl extends ApplicationObjectSupport implements FavouritesRegistry {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Copy-on-write list, so lookups iterate a snapshot while handlers are registered or
     * unregistered, and addIfAbsent keeps each handler at most once.
     */
    private final CopyOnWriteArrayList<FavouriteHandler> handlers = new CopyOnWriteArrayList<>();
    private final FavouritesDefinitionCache definitionCache;

    public FavouritesRegistryImpl(FavouritesDefinitionCache definitionCache) {
        super();
        this.definitionCache = definitionCache;
    }

    @PostConstruct
    void prepare() {
        // Only handlers that are beans of this application context at construction are picked up
        // here.
        Map<String, FavouriteHandler> providers = getApplicationContext().getBeansOfType(FavouriteHandler.class);
        for (FavouriteHandler handler : providers.values()) {
            registerHandler(handler);
        }
    }

    @Override
    public void registerHandler(FavouriteHandler handler) {
        Assert.notNull(handler, "Handler must not be null");
        logger.info("Registering handler [{}:{}] in registry", handler, handler.getClass().getName());
        // A duplicate is logged and ignored, so the order of first registration is kept.
        if (!handlers.addIfAbsent(handler)) {
            logger.warn("Handler [{}] is already registered within FavouritesRegistry", handler);
        }
    }

    @Override
    public void unregisterHandler(FavouriteHandler handler) {
        Assert.notNull(handler, "Handler must not be null");
        logger.info("Unregistering handler [{}:{}] from registry", handler, handler.getClass().getName());
        if (!handlers.remove(handler)) {
            logger.warn("Handler [{}] was not registered within FavouritesRegistry", handler);
        }
    }

    @Override
    public FavouriteHandler getHandler(String type) {
        // Handlers are tried in registration order and the first whose supports accepts the type
        // wins; later handlers for the same type are never asked, and null means no handler
        // matched.
        Assert.hasText(type, "Type must not be empty");
        for (FavouriteHandler handler : handlers) {
            if (handler.supports(type)) {
                logger.debug("Returning supported handler [{}] for type [{}]", handler, type);
                return handler;
            }
        }
        return null;
    }

    @Override
    public Definition getDefinition(String type, String parameter) {
        FavouriteHandler handler = getHandler(type);
        if (handler == null) {
            return null;
        }
        // A blank parameter matches only a definition with no parameter, and hitting a
        // parameterised one first returns null at once. A non-blank parameter matches a blank or
        // missing definition parameter or an equal one. Example: ("doc", "42") against [doc with
        // "7", doc with none] skips the first and returns the second.
        for (Definition definition : getDefinitions(handler)) {
            if (definition.getType().equals(type)) {
                Parameter defParam = definition.getParameter();
                if (StringUtils.isBlank(parameter) && defParam == null) {
                    return definition;
                }
                if (StringUtils.isBlank(parameter)) {
                    return null;
                }
                String defParamValue = defParam != null ? defParam.getValue() : null;
                if (StringUtils.isBlank(defParamValue) || parameter.equals(defParamValue)) {
                    return definition;
                }
            }
        }
        return null;
    }

    private Collection<Definition> getDefinitions(FavouriteHandler handler) {
        // The cache is keyed by class, so all instances of one handler class share the list from
        // the first instance asked, until the cache is invalidated.
        if (definitionCache.isPresent(handler.getClass())) {
            return definitionCache.getDefinitons(handler.getClass());
        } else {
            List<Definition> definitions = handler.getDefinitions().stream().toList();
            definitionCache.add(handler.getClass(), definitions);
            return definitions;
        }
    }

    @Override
    public List<Definition> getDefinitions() {
        return getDefinitions(true);
    }

    public List<Definition> getDefinitions(boolean onlySupported) {
        List<Definition> definitions = new ArrayList<>();
        // With onlySupported, a definition is kept only if its own handler supports its type and
        // the definition reports itself as supported.
        for (FavouriteHandler handler : handlers) {
            Collection<Definition> defs = getDefinitions(handler);
            if (onlySupported) {
                defs = defs.stream()
                        .filter(definition -> handler.supports(definition.getType()))
                        .filter(Definition::isSupported)
                        .collect(Collectors.toList());
            }
            if (defs != null) {
                definitions.addAll(defs);
            }
        }
        return definitions;
    }

    @Override
    public List<DefinitionsTreeNode> getDefinitionsTree() {
        // The tree is built from all definitions, including those the filtered list would drop.
        List<Definition> definitions = getDefinitions(false);
        List<Definition> rootDefinitions = new ArrayList<>();
        MultiValueMap<String, NestedDefinition> nestedDefinitions = new LinkedMultiValueMap<>();
        for (Definition definition : definitions) {
            // Nested definitions are grouped under their parent type. All others become roots,
            // sorted by OrderComparator.
            if (definition instanceof NestedDefinition nestedDefinition) {
                nestedDefinitions.add(nestedDefinition.getParentType(), nestedDefinition);
            } else {
                rootDefinitions.add(definition);
            }
        }
        OrderComparator.sort(rootDefinitions);
        return generateTree(rootDefinitions, nestedDefinitions);
    }

    private List<DefinitionsTreeNode> generateTree(List<Definition> rootDefinitions, MultiValueMap<String, NestedDefinition> nestedDefinitions) {
        List<DefinitionsTreeNode> root = new ArrayList<>();
        for (Definition rootDefinition : rootDefinitions) {
            root.add(new DefinitionsTreeNode(rootDefinition));
        }
        // Breadth-first: each pass attaches children to the nodes of the current level, and those
        // children form the next level, until a level is empty. Nested definitions whose parent
        // type never appears in the tree are left out.
        List<DefinitionsTreeNode> curr = root;
        while (!curr.isEmpty()) {
            addNestedDefinitions(curr, nestedDefinitions);
            curr = collectChildrens(curr);
        }
        return root;
    }

    private void addNestedDefinitions(List<DefinitionsTreeNode> nodes, MultiValueMap<String, NestedDefinition> definitions) {
        for (DefinitionsTreeNode node : nodes) {
            String key = node.getDefinition().getType();
            List<NestedDefinition> nested = definitions.get(key);
            if (nested != null) {
                // Removing the key means a type's children attach only to the first node of that
                // type reached, and each nested definition is placed at most once, so cycles of
                // parent types cannot loop forever.
                definitions.remove(key);
                OrderComparator.sort(nested);
                for (NestedDefinition nestedDefinition : nested) {
                    node.addChildren(new DefinitionsTreeNode(nestedDefinition));
                }
            }
        }
    }

    private List<DefinitionsTreeNode> collectChildrens(List<DefinitionsTreeNode> nodes) {
        List<DefinitionsTreeNode> result = new ArrayList<>();
        for (DefinitionsTreeNode node : nodes) {
            result.addAll(node.getChildrens());
        }
        return result;
    }

}
