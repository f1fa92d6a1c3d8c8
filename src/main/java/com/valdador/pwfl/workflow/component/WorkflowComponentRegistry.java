/*
 * Keeps the workflow's components and hands them out by kind: actions, event actions, validators,
 * variable setters, applications, data choosers, scheduled tasks, data sources and AI tools.
 * Components come in as a batch, from a discovery strategy and a source, or one at a time with the
 * class that defines them. They leave as a batch by source, or singly.
 */
package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.ai.tool.AiToolDefinition;
import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.workflow.application.Application;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.datachooser.DataChooser;
import com.valdador.pwfl.workflow.form.eventaction.EventActionDefinition;
import com.valdador.pwfl.workflow.form.validator.Validator;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetter;
import java.util.List;
import java.util.Optional;

public interface WorkflowComponentRegistry {

	/**
	 * Registers what the strategy discovers, with instances from the given factory, under the
	 * given source, and reports the outcome in the returned summary.
	 */
	RegistrationSummary registerComponents(ComponentDiscovery strategy, InstanceFactory instanceFactory, ComponentSource source);

	void registerComponent(WorkflowComponent component, Class<?> sourceClass);

	/**
	 * Removes the components registered under the given source, where unregisterComponent removes
	 * a single one.
	 */
	void unregisterComponents(ComponentSource componentSource);

	void unregisterComponent(WorkflowComponent component);

	ActionDefinition getAction(String id);

	List<ActionDefinition> getActions();

	/**
	 * Unlike the other single lookups here, an event action is returned wrapped in an Optional.
	 */
	Optional<EventActionDefinition> getEventAction(String id);

	List<EventActionDefinition> getEventActions();

	Validator getValidator(String id);

	List<Validator> getValidators();

	Class<?> getValidatorSourceClass(String id);

	VariableSetter getVariableSetter(String id);

	List<VariableSetter> getVariableSetters();

	Application getApplication(String id);

	List<Application> getApplications();

	DataChooser getDataChooser(String id);

	List<DataChooser> getDataChoosers();

	List<ScheduledTask> getScheduledTasks();

	/**
	 * Looked up by schedule id, where the other class lookups take a component id.
	 */
	Class<?> getScheduledTaskClass(String scheduleId);

	InvocableDataSource getDataSource(String id);

	List<InvocableDataSource> getDataSources();

	Class<?> getDataSourceClass(String id);

	/**
	 * AI tools are added by their definition and removed by id.
	 */
	void registerTool(AiToolDefinition aiToolDefinition);

	void unregisterTool(String id);

	AiToolDefinition getTool(String id);

	List<AiToolDefinition> getTools();

	/**
	 * Class lookup that takes any registered component rather than an id of one kind.
	 */
	Class<?> getComponentSourceClass(WorkflowComponent definition);
}
