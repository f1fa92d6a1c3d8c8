/*
 * Converts a workflow process model to and from its web DTOs, and converts a diagram layout DTO
 * into a ProcessElement. toDto walks a Process through its activities (with their variable refs
 * and accept buttons), transitions (with their condition trees), variables and gateways; each part
 * is mapped by the toDto overload that matches its type. toProcess mirrors this path with the
 * to<Type> methods: it builds each parent first and then appends the converted children to the
 * lists its getters return. Conditions recurse in both directions, because a group condition maps
 * its children through the same method. The class has no fields, so one instance can serve any
 * number of calls.
 */
package com.valdador.pwfl.web.support.workflow.process.map;

import com.valdador.pwfl.api.workflow.process.map.AcceptButton;
import com.valdador.pwfl.api.workflow.process.map.Activity;
import com.valdador.pwfl.api.workflow.process.map.Process;
import com.valdador.pwfl.api.workflow.process.map.Variable;
import com.valdador.pwfl.api.workflow.process.map.VariableRef;
import com.valdador.pwfl.api.workflow.process.map.element.ActivityElement;
import com.valdador.pwfl.api.workflow.process.map.element.ProcessElement;
import com.valdador.pwfl.api.workflow.process.map.transition.Gateway;
import com.valdador.pwfl.api.workflow.process.map.transition.Transition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.ButtonCondition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.Condition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.GroupCondition;
import com.valdador.pwfl.api.workflow.process.map.transition.condition.SimpleCondition;
import com.valdador.pwfl.web.dto.workflow.process.map.AcceptButtonDto;
import com.valdador.pwfl.web.dto.workflow.process.map.ActivityDto;
import com.valdador.pwfl.web.dto.workflow.process.map.GatewayDto;
import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;
import com.valdador.pwfl.web.dto.workflow.process.map.TransitionDto;
import com.valdador.pwfl.web.dto.workflow.process.map.VariableDto;
import com.valdador.pwfl.web.dto.workflow.process.map.VariableRefDto;
import com.valdador.pwfl.web.dto.workflow.process.map.condition.ButtonConditionDto;
import com.valdador.pwfl.web.dto.workflow.process.map.condition.ConditionDto;
import com.valdador.pwfl.web.dto.workflow.process.map.condition.GroupConditionDto;
import com.valdador.pwfl.web.dto.workflow.process.map.condition.SimpleConditionDto;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ActivityElementDto;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ProcessElementDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ProcessMapper {

	public ProcessDto toDto(Process process) {
		// A null collection in the model becomes an empty list, so the builder always receives a
		// list for all four parts; Stream.toList keeps the source order.
		List<ActivityDto> activities = Optional.ofNullable(process.getActivities()) //
				.orElseGet(ArrayList::new) //
				.stream().map(this::toDto).toList();

		List<TransitionDto> transitions = Optional.ofNullable(process.getTransitions()) //
				.orElseGet(ArrayList::new) //
				.stream().map(this::toDto).toList();

		List<VariableDto> variables = Optional.ofNullable(process.getVariables()) //
				.orElseGet(ArrayList::new) //
				.stream().map(this::toDto).toList();

		List<GatewayDto> gateways = Optional.ofNullable(process.getGateways()) //
				.orElseGet(ArrayList::new) //
				.stream().map(this::toDto).toList();

		return ProcessDto.builder() //
				.id(process.getId()) //
				.name(process.getName()) //
				.activities(activities) //
				.transitions(transitions) //
				.variables(variables) //
				.gateways(gateways) //
				.build();
	}

	/**
	 * The same null-to-empty rule applies to the activity's variable refs and buttons; joinType is
	 * copied unchanged.
	 */
	private ActivityDto toDto(Activity activity) {
		List<VariableRefDto> variableRefs = Optional.ofNullable(activity.getVariableRefs()) //
				.orElseGet(ArrayList::new) //
				.stream().map(this::toDto).toList();

		List<AcceptButtonDto> buttons = Optional.ofNullable(activity.getAcceptButtons()) //
				.orElseGet(ArrayList::new) //
				.stream().map(this::toDto).toList();

		return ActivityDto.builder() //
				.id(activity.getId()) //
				.name(activity.getName()) //
				.joinType(activity.getJoinType()) //
				.variableRefs(variableRefs) //
				.acceptButtons(buttons) //
				.build();
	}

	/**
	 * A transition without a condition passes null to the Condition overload, which returns null,
	 * so the DTO also carries no condition.
	 */
	private TransitionDto toDto(Transition transition) {
		return TransitionDto.builder() //
				.id(transition.getId()) //
				.sourceId(transition.getSourceId()) //
				.targetId(transition.getTargetId()) //
				.condition(toDto(transition.getCondition())) //
				.build();
	}

	/**
	 * Dispatches on the runtime subtype. Null returns null, and any subtype other than button,
	 * simple or group throws IllegalArgumentException naming its class.
	 */
	private ConditionDto toDto(Condition condition) {
		if (condition == null) {
			return null;
		}
		if (condition instanceof ButtonCondition buttonCondition) {
			return new ButtonConditionDto(buttonCondition.getAcceptButtonId());
		}
		if (condition instanceof SimpleCondition simpleCondition) {
			return new SimpleConditionDto(simpleCondition.getVariableId(), simpleCondition.getOperator(), simpleCondition.getValue());
		}
		// The group's children go through this same method, so group(AND, [simple, group(OR,
		// [button, button])]) maps to a DTO tree of identical shape and depth.
		if (condition instanceof GroupCondition groupCondition) {
			return new GroupConditionDto(groupCondition.getOperator(), //
					groupCondition.getConditions().stream()//
							.map(this::toDto) //
							.collect(Collectors.toList()));
		}
		throw new IllegalArgumentException("Invalid condition type: " + condition.getClass());
	}

	private VariableDto toDto(Variable variable) {
		return VariableDto.builder() //
				.id(variable.getId()) //
				.name(variable.getName()) //
				.type(variable.getType()) //
				.build();
	}

	private VariableRefDto toDto(VariableRef variableRef) {
		return VariableRefDto.builder() //
				.id(variableRef.getId()) //
				.type(variableRef.getType()) //
				.position(variableRef.getPosition()) //
				.build();
	}

	private AcceptButtonDto toDto(AcceptButton acceptButton) {
		return AcceptButtonDto.builder() //
				.id(acceptButton.getId()) //
				.name(acceptButton.getName()) //
				.targetActivityId(acceptButton.getTargetActivityId()) //
				.build();
	}

	/**
	 * The DTO's type field is filled from getGatewayType.
	 */
	private GatewayDto toDto(Gateway gateway) {
		return GatewayDto.builder() //
				.id(gateway.getId()) //
				.type(gateway.getGatewayType()) //
				.build();
	}

	/**
	 * Expects all four DTO lists to be non-null, because stream() is called on them directly; an
	 * empty list adds nothing. The children are appended with addAll to the lists returned by the
	 * new Process's getters.
	 */
	public Process toProcess(ProcessDto processDto) {
		Process process = new Process(processDto.getId(), processDto.getName());

		List<Variable> variables = processDto.getVariables().stream() //
				.map(this::toVariable) //
				.toList();
		process.getVariables().addAll(variables);

		List<Activity> activities = processDto.getActivities().stream() //
				.map(this::toActivity) //
				.toList();
		process.getActivities().addAll(activities);

		List<Transition> transitions = processDto.getTransitions().stream() //
				.map(this::toTransition) //
				.toList();
		process.getTransitions().addAll(transitions);

		List<Gateway> gateways = processDto.getGateways().stream() //
				.map(this::toGateway) //
				.toList();
		process.getGateways().addAll(gateways);

		return process;
	}

	private Variable toVariable(VariableDto variableDto) {
		// The constructor takes type first and then id and name, an order that differs from the
		// other constructors in this class.
		return new Variable(variableDto.getType(), variableDto.getId(), variableDto.getName());
	}

	private Activity toActivity(ActivityDto activityDto) {
		// As in toProcess, the DTO's variableRefs and acceptButtons lists must be present, and the
		// converted items are appended to the activity's own lists.
		Activity activity = new Activity(activityDto.getId(), activityDto.getName(), activityDto.getJoinType());

		List<VariableRef> variableRefs = activityDto.getVariableRefs().stream() //
				.map(this::toVariableRef) //
				.toList();
		activity.getVariableRefs().addAll(variableRefs);

		List<AcceptButton> buttons = activityDto.getAcceptButtons().stream() //
				.map(this::toAcceptButton) //
				.toList();
		activity.getAcceptButtons().addAll(buttons);
		return activity;
	}

	private VariableRef toVariableRef(VariableRefDto variableRefDto) {
		return new VariableRef(variableRefDto.getId(), variableRefDto.getType(), variableRefDto.getPosition());
	}

	private AcceptButton toAcceptButton(AcceptButtonDto acceptButtonDto) {
		return new AcceptButton(acceptButtonDto.getId(), acceptButtonDto.getName(), acceptButtonDto.getTargetActivityId());
	}

	private Transition toTransition(TransitionDto transitionDto) {
		return new Transition(transitionDto.getId(), transitionDto.getSourceId(),  //
				transitionDto.getTargetId(), toCondition(transitionDto.getCondition()));
	}

	/**
	 * Mirrors the Condition toDto overload. A group is rebuilt from getConditionJoinType and its
	 * recursively converted children, null stays null, and an unknown DTO subtype throws.
	 */
	private Condition toCondition(ConditionDto conditionDto) {
		if (conditionDto == null) {
			return null;
		}
		if (conditionDto instanceof ButtonConditionDto buttonConditionDto) {
			return new ButtonCondition(buttonConditionDto.getAcceptButtonId());
		}
		if (conditionDto instanceof SimpleConditionDto simpleConditionDto) {
			return new SimpleCondition(simpleConditionDto.getVariableId(), simpleConditionDto.getOperator(),
					simpleConditionDto.getValue());
		}
		if (conditionDto instanceof GroupConditionDto groupConditionDto) {
			return new GroupCondition(groupConditionDto.getConditionJoinType(), //
					groupConditionDto.getConditions().stream() //
							.map(this::toCondition) //
							.collect(Collectors.toList()));
		}
		throw new IllegalArgumentException("Invalid condition type: " + conditionDto.getClass());
	}

	private Gateway toGateway(GatewayDto gatewayDto) {
		return new Gateway(gatewayDto.getId(), gatewayDto.getType());
	}

	/**
	 * Only the activities' coordinates are carried over, in list order; each ActivityElementDto
	 * becomes an ActivityElement built from its x and y values.
	 */
	public ProcessElement toElement(ProcessElementDto processElementDto) {
		List<ActivityElement> activityElements = processElementDto.getActivities().stream() //
				.map(this::toElement) //
				.toList();
		ProcessElement processElement = new ProcessElement();
		processElement.getActivities().addAll(activityElements);
		return processElement;
	}

	private ActivityElement toElement(ActivityElementDto activityElementDto) {
		return new ActivityElement(activityElementDto.getX(), activityElementDto.getY());
	}
}
