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

	RegistrationSummary registerComponents(ComponentDiscovery strategy, InstanceFactory instanceFactory, ComponentSource source);

	void registerComponent(WorkflowComponent component, Class<?> sourceClass);

	void unregisterComponents(ComponentSource componentSource);

	void unregisterComponent(WorkflowComponent component);

	void unregisterAction(String id);

	ActionDefinition getAction(String id);

	List<ActionDefinition> getActions();

	Class<?> getActionSourceClass(String id);

	Optional<EventActionDefinition> getEventAction(String id);

	List<EventActionDefinition> getEventActions();

	void unregisterValidator(String id);

	Validator getValidator(String id);

	List<Validator> getValidators();

	Class<?> getValidatorSourceClass(String id);

	void unregisterVariableSetter(String id);

	VariableSetter getVariableSetter(String id);

	List<VariableSetter> getVariableSetters();

	void unregisterApplication(String id);

	Application getApplication(String id);

	List<Application> getApplications();

	void unregisterDataChooser(String id);

	DataChooser getDataChooser(String id);

	List<DataChooser> getDataChoosers();

	void unregisterScheduledTask(String id);

	ScheduledTask getScheduledTask(String id);

	List<ScheduledTask> getScheduledTasks();

	ScheduledTask getScheduledTask(Class<?> clazz);

	Class<?> getScheduledTaskClass(String scheduleId);

	void unregisterDataSource(String id);

	InvocableDataSource getDataSource(String id);

	InvocableDataSource getDataSource(Class<?> clazz);

	List<InvocableDataSource> getDataSources();

	Class<?> getDataSourceClass(String id);

	void registerTool(AiToolDefinition aiToolDefinition);

	void unregisterTool(String id);

	AiToolDefinition getTool(String id);

	List<AiToolDefinition> getTools();

	Class<?> getComponentSourceClass(WorkflowComponent definition);
}
