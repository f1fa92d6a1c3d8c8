package com.valdador.pwfl.workflow.component;

import com.google.common.collect.Lists;
import com.valdador.pwfl.ai.tool.AiTool;
import com.valdador.pwfl.ai.tool.annotation.AiToolComponent;
import com.valdador.pwfl.component.ComponentDefinitionStyle;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Main factory for creating instances of {@link WorkflowComponent}.
 */
@Component
public class WorkflowComponentFactory {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final List<ComponentDefinitionStyle> availableStyles;

    /**
     * Creates a new instance of {@link WorkflowComponentFactory}.
     *
     * @param styles - available styles of component definition.
     * @throws IllegalArgumentException if not in simulation and {@code styles} is {@code null} or empty.
     */
    @Autowired
    public WorkflowComponentFactory(final List<ComponentDefinitionStyle> styles) {
        // Outside simulation an empty or null list is rejected here, so findStyles can iterate
        // availableStyles without a null check; in simulation availableStyles may be null.
        if (!SimulationUtils.isInSimulation()) {
            Assert.notEmpty(styles,
                    "[Assertion failed] - this collection must not be empty: it must contain at least 1 element");
        }
        this.availableStyles = styles;
    }

    /**
     * Creates component definitions from given class using supplied instance
     * factory. It will search for available styles and create instances of all
     * components defined in the class.
     *
     * @param clazz           class that defines resolved component instance
     * @param instanceFactory instance factory to use (spring for example)
     * @return created component definitions from class
     * @throws ComponentCreationException if there are any problems
     */
    public List<WorkflowComponent> createComponents(Class<?> clazz, InstanceFactory instanceFactory)
            throws ComponentCreationException {
        try {
            // findStyles throws when no style matches, except for AI tool classes, which get an
            // empty list here and so produce no workflow components.
            List<ComponentDefinitionStyle> matchingStyles = findStyles(clazz);
            if (matchingStyles.isEmpty()) {
                return Collections.emptyList();
            }

            List<WorkflowComponent> result = Lists.newArrayList();

            // A class may match several styles; the components of every matching style are
            // collected into one list, in the order availableStyles lists them.
            for (ComponentDefinitionStyle style : matchingStyles) {
                result.addAll(readComponents(clazz, instanceFactory, style));
            }
            return result;
        } catch (Exception e) {
            throw new ComponentCreationException("Could not create component " + clazz.getName(), e);
        }
    }

    /**
     * Reads component definitions for specified class type using given style.
     *
     * @param clazz           - class to read component(s) for
     * @param instanceFactory - instance creation factory to use
     * @param styles          - style of component definition
     * @return list of component definitions from given class
     * @throws IllegalStateException - if the style returned no component definitions
     */
    private List<WorkflowComponent> readComponents(
            Class<?> clazz, InstanceFactory instanceFactory, ComponentDefinitionStyle styles) {

        logger.info("Reading component definitions for class [{}] using style [{}]", clazz.getName(), styles);
        List<WorkflowComponent> componentDefinitions = styles.create(clazz, instanceFactory);

        // A style that says it supports the class but yields nothing is treated as an error rather
        // than as an empty result.
        if (CollectionUtils.isEmpty(componentDefinitions)) {
            throw new IllegalStateException("Component style [" + styles + "] returned no component definitions");
        }

        return componentDefinitions;
    }

    /**
     * Finds all component styles supported by specified class.
     *
     * @param clazz - class to find component style for
     * @return list of component styles
     */
    private List<ComponentDefinitionStyle> findStyles(Class<?> clazz) {
        List<ComponentDefinitionStyle> definitions = Lists.newArrayList();

        for (ComponentDefinitionStyle style : availableStyles) {
            if (style.supports(clazz)) {
                definitions.add(style);
            }
        }

        // A class matching no style is accepted only when it is annotated with AiToolComponent and
        // implements AiTool; the registry registers such classes as tools instead.
        if (definitions.isEmpty() && !isToolComponent(clazz)) {
            throw new IllegalStateException("Could not match any avaialble style for component defined in class ["
                    + clazz.getName() + "]");
        }

        return definitions;
    }

    /**
     * Must agree with WorkflowComponentRegistryImpl.isToolComponent, or tool classes will be
     * rejected here before the registry can register them.
     */
    private boolean isToolComponent(Class<?> clazz) {
        return clazz.isAnnotationPresent(AiToolComponent.class)
                && AiTool.class.isAssignableFrom(clazz);
    }
}
