/*
 * Keeps an in-memory registry of workflow components, split into one map per component type, plus
 * a separate map of AI tool definitions, all keyed by id. registerComponents drives discovery:
 * each discovered class may yield a tool definition and any number of components from
 * WorkflowComponentFactory, and each is stamped with its ComponentSource before insertion. Tools
 * and components share one id namespace, so each registration path checks the other map before
 * inserting. unregisterComponents uses the stored source to remove everything one source
 * contributed. Removing a data source also invalidates its entry in the DataSourceService cache.
 */
package com.valdador.pwfl.workflow.component;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.ai.tool.AiTool;
import com.valdador.pwfl.ai.tool.AiToolBuilder;
import com.valdador.pwfl.ai.tool.AiToolDefinition;
import com.valdador.pwfl.ai.tool.annotation.AiToolComponent;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.exception.ComponentAlreadyRegisteredException;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.application.Application;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.datachooser.DataChooser;
import com.valdador.pwfl.workflow.form.eventaction.EventActionDefinition;
import com.valdador.pwfl.workflow.form.validator.Validator;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetter;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Default implementation of {@link WorkflowComponentRegistry}.
 */
@Component
public class WorkflowComponentRegistryImpl implements WorkflowComponentRegistry {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Builds the WorkflowComponent instances for each discovered class; it returns an empty list
     * for a class that matches no style but is a tool component.
     */
    @Autowired
    private WorkflowComponentFactory factory;
    /**
     * Supplies the per-class translator handed to each AiToolBuilder.
     */
    @Autowired
    private TranslatorRegistry translators;

    /**
     * Outer key is the exact runtime class of a component; only the eight types put in the
     * constructor exist, so lookups for any other class fail in getComponents. Inner maps go from
     * component id to holder.
     */
    private Map<Class<? extends WorkflowComponent>, ConcurrentMap<String, ComponentHolder>> registry = Maps.newConcurrentMap();
    /**
     * Tool definitions keyed by tool id; the same id cannot also be used by a component of any
     * type.
     */
    private final ConcurrentMap<String, AiToolDefinition> tools = Maps.newConcurrentMap();

    /**
     * Pre-creates one empty map per supported type; the outer map gets no keys after this, so
     * adding a new component type means adding a line here.
     */
    public WorkflowComponentRegistryImpl() {
        registry.put(ActionDefinition.class, Maps.newConcurrentMap());
        registry.put(EventActionDefinition.class, Maps.newConcurrentMap());
        registry.put(Validator.class, Maps.newConcurrentMap());
        registry.put(VariableSetter.class, Maps.newConcurrentMap());
        registry.put(Application.class, Maps.newConcurrentMap());
        registry.put(DataChooser.class, Maps.newConcurrentMap());
        registry.put(ScheduledTask.class, Maps.newConcurrentMap());
        registry.put(InvocableDataSource.class, Maps.newConcurrentMap());
    }

    /**
     * Exceptions are caught per class, so one bad class never stops the rest of the loop.
     * Registration is not rolled back: if a class defines a tool and two components and the second
     * component has a duplicate id, the tool and first component stay registered and the summary
     * reports a duplicate.
     */
    @Override
    public RegistrationSummary registerComponents(ComponentDiscovery strategy, InstanceFactory instanceFactory, ComponentSource source) {
        RegistrationSummary summary = new RegistrationSummary();

        Set<Class<?>> classes = strategy.discoverComponentsClasses();

        for (Class<?> clazz : classes) {
            try {

                // The tool is registered before the factory is asked for components, so a tool id
                // that clashes with an earlier component aborts the class before any of its
                // components are read.
                if (isToolComponent(clazz)) {
                    AiToolDefinition aiToolDefinition = createToolDefinition(clazz, instanceFactory, source);
                    registerTool(aiToolDefinition);
                    summary.addRegisteredTool(aiToolDefinition);
                }
                for (WorkflowComponent component : factory.createComponents(clazz, instanceFactory)) {
                    // The source must be set before registerComponent, because
                    // ComponentHolder.hasSource later reads it from the component to decide what
                    // unregisterComponents removes.
                    component.setSource(source);
                    registerComponent(component, clazz);
                    summary.addRegisteredComponent(component);
                }
            } catch (ComponentAlreadyRegisteredException e) {
                logger.error("Duplicate component registration", e);
                summary.addDuplicatedComponent(
                        e.getAlreadyRegisteredId(),
                        e.getAlreadyRegisteredSource().getId());
            } catch (Exception e) {
                logger.error("Error creating component(s) defined @ {}", clazz, e);
                summary.addInvalidComponent(clazz);
            }
        }

        return summary;
    }

    /**
     * Both conditions are needed: the annotation alone on a class that does not implement AiTool
     * does not make it a tool, and the cast in createToolDefinition relies on the second check.
     */
    private boolean isToolComponent(Class<?> clazz) {
        return clazz.isAnnotationPresent(AiToolComponent.class)
                && AiTool.class.isAssignableFrom(clazz);
    }

    /**
     * Instantiates the tool through the caller's factory, lets the tool fill a builder that is
     * localised for its class, and validates the builder before wrapping it with the instance and
     * source.
     */
    private AiToolDefinition createToolDefinition(Class<?> clazz,
                                                  InstanceFactory instanceFactory,
                                                  ComponentSource source) {
        AiTool aiTool = (AiTool) instanceFactory.createInstance(clazz);
        AiToolBuilder builder = new AiToolBuilder(translators.forClass(clazz));
        aiTool.define(builder);
        validateToolBuilder(builder, clazz);
        return new AiToolDefinition(builder, aiTool, source);
    }

    /**
     * Only the id is checked for text; the other fields just need to be non-null, so an empty name
     * or description passes.
     */
    private void validateToolBuilder(AiToolBuilder builder, Class<?> clazz) {
        String toolClass = clazz.getName();
        Assert.hasText(builder.getId(), "Tool id must not be empty for " + toolClass);
        Assert.notNull(builder.getName(), "Tool name must not be empty for " + toolClass);
        Assert.notNull(builder.getUserDescription(), "Tool userDescription must not be empty for " + toolClass);
        Assert.notNull(builder.getAiDescription(), "Tool aiDescription must not be empty for " + toolClass);
        Assert.notNull(builder.getScope(), "Tool scope must not be null for " + toolClass);
    }

    /**
     * Requires the component's runtime class to be one of the registry keys, otherwise
     * getComponents throws IllegalArgumentException. The tool map is checked first, so id "report"
     * is rejected if a tool "report" exists even though no component uses it; two components of
     * different types may share an id, since only the map of this type is checked.
     */
    public void registerComponent(WorkflowComponent component, Class<?> sourceClass) {
        Assert.notNull(component, "[Assertion failed] - this argument is required; it must not be null");

        AiToolDefinition existingTool = tools.get(component.getId());
        if (existingTool != null) {
            throw new ComponentAlreadyRegisteredException(existingTool);
        }

        ConcurrentMap<String, ComponentHolder> components = getComponents(component.getClass());

        // putIfAbsent makes the check and insert one atomic step, so two concurrent registrations
        // of the same id cannot both succeed; the loser reads back the holder that won.
        if (components.putIfAbsent(component.getId(), new ComponentHolder(sourceClass, component)) != null) {
            throw new ComponentAlreadyRegisteredException(components.get(component.getId()).getComponent());
        }

        logger.info("Component [" + component.getId() + "] was registered.");
    }

    /**
     * Matches by equality of the source stored on each component, not by the class it came from.
     * Removing entries while streaming over the same concurrent map is allowed because its views
     * are weakly consistent.
     */
    @Override
    public void unregisterComponents(ComponentSource componentSource) {
        registry.forEach((type, holder) ->
                holder.values().stream()
                        .filter(componentHolder -> componentHolder.hasSource(componentSource))
                        .forEach(componentHolder -> unregisterComponent(componentHolder.getComponent()))
        );

        // Ids are collected into a list first and removed afterwards, so the tool map is not
        // changed while it is being streamed.
        List<String> toolIdsToRemove = tools.values().stream()
                .filter(toolDefinition -> Objects.equals(toolDefinition.getComponentSource(), componentSource))
                .map(AiToolDefinition::getId)
                .toList();
        toolIdsToRemove.forEach(this::unregisterTool);

        logger.info("Unregistered all components from {}", componentSource.getId());
    }

    /**
     * Removing an id that is not present is a no-op, but the removal is still logged.
     */
    public void unregisterComponent(WorkflowComponent component) {
        Assert.notNull(component, "[Assertion failed] - this argument is required; it must not be null");

        ConcurrentMap<String, ComponentHolder> functions = getComponents(component.getClass());
        functions.remove(component.getId());
        logger.info("Component [" + component.getId() + "] of type ["
                + component.getClass() + "] was removed from registry.");

        // Exact class equality: the cache is invalidated only when the runtime class is
        // InvocableDataSource itself, the same key getComponents uses.
        if (component.getClass().equals(InvocableDataSource.class)) {
            invalidateDataSourceCache(component.getId());
        }
    }

    /**
     * Removes by id only within the action map; a component of another type with the same id is
     * untouched, and a missing id is silently ignored.
     */
    public void unregisterAction(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ConcurrentMap<String, ComponentHolder> actions = getComponents(ActionDefinition.class);
        actions.remove(id);
        logger.info("Action [" + id + "] was removed from registry.");
    }

    /**
     * Returns null when no action has this id, unlike getEventAction which wraps the result in an
     * Optional.
     */
    @Override
    public ActionDefinition getAction(String id) {
        return getComponent(ActionDefinition.class, id);
    }

    @Override
    public List<ActionDefinition> getActions() {
        return getComponentValues(ActionDefinition.class);
    }

    /**
     * Returns the class the action was discovered in, or null if the id is unknown.
     */
    public Class<?> getActionSourceClass(String id) {
        return getComponentSourceClass(ActionDefinition.class, id);
    }

    @Override
    public Optional<EventActionDefinition> getEventAction(String id) {
        return Optional.ofNullable(getComponent(EventActionDefinition.class, id));
    }

    @Override
    public List<EventActionDefinition> getEventActions() {
        return getComponentValues(EventActionDefinition.class);
    }

    /**
     * Same pattern as unregisterAction: asserts a non-blank id, removes from the validator map
     * only and logs whether or not anything was removed.
     */
    public void unregisterValidator(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ConcurrentMap<String, ComponentHolder> validators = getComponents(Validator.class);
        validators.remove(id);
        logger.info("Validator [" + id + "] was removed from registry.");
    }

    @Override
    public Validator getValidator(String id) {
        return getComponent(Validator.class, id);
    }

    @Override
    public List<Validator> getValidators() {
        return getComponentValues(Validator.class);
    }

    @Override
    public Class<?> getValidatorSourceClass(String id) {
        return getComponentSourceClass(Validator.class, id);
    }

    /**
     * Removes from the variable setter map only; an unknown id is not an error.
     */
    public void unregisterVariableSetter(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ConcurrentMap<String, ComponentHolder> variableseters = getComponents(VariableSetter.class);
        variableseters.remove(id);
        logger.info("VariableSetter [" + id + "] was removed from registry.");
    }

    @Override
    public VariableSetter getVariableSetter(String id) {
        return getComponent(VariableSetter.class, id);
    }

    @Override
    public List<VariableSetter> getVariableSetters() {
        return getComponentValues(VariableSetter.class);
    }

    /**
     * Removes from the application map only; an unknown id is not an error.
     */
    public void unregisterApplication(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ConcurrentMap<String, ComponentHolder> applications = getComponents(Application.class);
        applications.remove(id);
        logger.info("Application [" + id + "] was removed from registry.");
    }

    @Override
    public Application getApplication(String id) {
        return getComponent(Application.class, id);
    }

    @Override
    public List<Application> getApplications() {
        return getComponentValues(Application.class);
    }

    /**
     * Removes from the data chooser map only; an unknown id is not an error.
     */
    public void unregisterDataChooser(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ConcurrentMap<String, ComponentHolder> datachoosers = getComponents(DataChooser.class);
        datachoosers.remove(id);
        logger.info("DataChooser [" + id + "] was removed from registry.");
    }

    @Override
    public DataChooser getDataChooser(String id) {
        return getComponent(DataChooser.class, id);
    }

    @Override
    public List<DataChooser> getDataChoosers() {
        return getComponentValues(DataChooser.class);
    }

    /**
     * Removes from the scheduled task map only; an unknown id is not an error.
     */
    public void unregisterScheduledTask(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ConcurrentMap<String, ComponentHolder> scheduledTasks = getComponents(ScheduledTask.class);
        scheduledTasks.remove(id);
        logger.info("Scheduled task [" + id + "] was removed from registry.");
    }

    public ScheduledTask getScheduledTask(String id) {
        return (ScheduledTask) getComponent(ScheduledTask.class, id);
    }

    @Override
    public List<ScheduledTask> getScheduledTasks() {
        return getComponentValues(ScheduledTask.class);
    }

    /**
     * Linear scan over all scheduled tasks comparing the class they were discovered in. If one
     * class yielded several tasks, which one is returned depends on the map's iteration order;
     * null means no task came from that class.
     */
    public ScheduledTask getScheduledTask(Class<?> clazz) {
        ConcurrentMap<String, ComponentHolder> scheduledTasks = getComponents(ScheduledTask.class);
        for (ComponentHolder holder : scheduledTasks.values()) {
            if (holder.getSourceClass().equals(clazz)) {
                return (ScheduledTask) holder.getComponent();
            }
        }
        return null;
    }

    @Override
    public Class<?> getScheduledTaskClass(String scheduleId) {
        return getComponentSourceClass(ScheduledTask.class, scheduleId);
    }

    /**
     * Unlike the other id-based removals, this one also invalidates the data source cache, even
     * when the id was not registered.
     */
    public void unregisterDataSource(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        ConcurrentMap<String, ComponentHolder> datasources = getComponents(InvocableDataSource.class);
        datasources.remove(id);
        invalidateDataSourceCache(id);
        logger.info("Data source [" + id + "] was removed from registry.");
    }

    @Override
    public InvocableDataSource getDataSource(String id) {
        return (InvocableDataSource) getComponent(InvocableDataSource.class, id);
    }

    /**
     * Same scan as getScheduledTask(Class): first data source whose discovering class equals
     * clazz, or null.
     */
    public InvocableDataSource getDataSource(Class<?> clazz) {
        ConcurrentMap<String, ComponentHolder> dataSources = getComponents(InvocableDataSource.class);

        for (ComponentHolder holder : dataSources.values()) {
            if (holder.getSourceClass().equals(clazz)) {
                return (InvocableDataSource) holder.getComponent();
            }
        }
        return null;
    }

    public List<InvocableDataSource> getDataSources() {
        return getComponentValues(InvocableDataSource.class);
    }

    @Override
    public Class<?> getDataSourceClass(String id) {
        return getComponentSourceClass(InvocableDataSource.class, id);
    }

    /**
     * Checks every component map, not just one type, so a tool id already used by any component is
     * rejected; then inserts atomically so a second tool with the same id is rejected too.
     */
    public void registerTool(AiToolDefinition aiToolDefinition) {
        Assert.notNull(aiToolDefinition, "[Assertion failed] - this argument is required; it must not be null");
        Assert.hasText(aiToolDefinition.getId(),
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        Optional<WorkflowComponent> existingComponent = findComponentById(aiToolDefinition.getId());

        if (existingComponent.isPresent()) {
            throw new ComponentAlreadyRegisteredException(existingComponent.get());
        }

        if (tools.putIfAbsent(aiToolDefinition.getId(), aiToolDefinition) != null) {
            throw new ComponentAlreadyRegisteredException(tools.get(aiToolDefinition.getId()));
        }

        logger.info("Tool [{}] was registered.", aiToolDefinition.getId());
    }

    public void unregisterTool(String id) {
        Assert.hasText(id,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        tools.remove(id);
        logger.info("Tool [{}] was removed from registry.", id);
    }

    @Override
    public AiToolDefinition getTool(String id) {
        return tools.get(id);
    }

    /**
     * Returns a fresh list, so callers can modify it without touching the registry; it reflects
     * the tools present when it was built.
     */
    @Override
    public List<AiToolDefinition> getTools() {
        return Lists.newArrayList(tools.values());
    }

    /**
     * Returns the first match in the outer map's iteration order; if several types share the id,
     * any one of them may be returned.
     */
    private Optional<WorkflowComponent> findComponentById(String id) {
        for (ConcurrentMap<String, ComponentHolder> components : registry.values()) {
            ComponentHolder holder = components.get(id);
            if (holder != null) {
                return Optional.ofNullable(holder.getComponent());
            }
        }
        return Optional.empty();
    }

    /**
     * Looks up the service from the Spring context on each call rather than holding a reference.
     */
    private void invalidateDataSourceCache(String id) {
        DataSourceService dataSourceService = SpringContext.getBean(DataSourceService.class);
        dataSourceService.invalidateDatasource(id);
    }

    /**
     * Unchecked cast to whatever type the caller expects; asking for the wrong type surfaces as a
     * ClassCastException at the call site, not here. Returns null for an unknown id.
     */
    private <T> T getComponent(Class<?> component, String id) {
        ConcurrentMap<String, ComponentHolder> components = getComponents(component);
        ComponentHolder holder = components.get(id);

        return holder == null ? null : (T) holder.getComponent();
    }

    /**
     * Uses the definition's runtime class as the registry key, so the definition must be exactly
     * one of the registered types.
     */
    @Override
    public Class<?> getComponentSourceClass(WorkflowComponent definition) {
        return getComponentSourceClass(definition.getClass(), definition.getId());
    }

    private Class<?> getComponentSourceClass(Class<?> component, String id) {
        ConcurrentMap<String, ComponentHolder> components = getComponents(component);
        ComponentHolder holder = components.get(id);

        return holder == null ? null : holder.getSourceClass();
    }

    /**
     * Copies the current holders into a new list; the cast lets each typed getter return List of
     * its own type without converting elements.
     */
    private <T> T getComponentValues(Class<?> component) {
        ConcurrentMap<String, ComponentHolder> components = getComponents(component);
        List<WorkflowComponent> definitions = Lists.newArrayList();

        for (ComponentHolder holder : components.values()) {
            definitions.add(holder.getComponent());
        }

        return (T) definitions;
    }

    /**
     * Fails with IllegalArgumentException for any class not put in the constructor, including
     * subclasses of registered types, because the lookup uses exact class equality.
     */
    private ConcurrentMap<String, ComponentHolder> getComponents(Class<?> component) {
        ConcurrentMap<String, ComponentHolder> components = registry.get(component);

        Assert.notNull(components, "Component [" + component.getName()
                + "] has not been initialized in component registry.");

        return components;
    }

    /**
     * Pairs a component with the class it was discovered in; the final fields give Lombok a
     * constructor taking both, which registerComponent uses.
     */
    @Data
    private static final class ComponentHolder {
        private final Class<?> sourceClass;
        private final WorkflowComponent component;

        boolean hasSource(ComponentSource componentSource) {
            return Objects.equals(component.getSource(), componentSource);
        }
    }
}
