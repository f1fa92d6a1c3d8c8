/*
 * Finds a scheduled-task parameter in a list by matching it against another parameter, which may
 * be a stored parameter entity or a method DTO parameter. Both sides are turned into a
 * ScheduledTaskParameterSelector built from the component parameter id and the position. The first
 * list element whose selector equals the target's is returned. The findIn methods build a FindIn
 * over a list with the fitting mapper, and its by overloads convert the other side before
 * searching. Entity selectors need the helper to resolve a component parameter id, so FindIn is an
 * inner class that calls the outer bean's toSelector methods.
 */
package com.valdador.pwfl.administration.scheduledtask.parameter;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskParameterFinder {
	
	@Autowired
	private ScheduledTaskHelper scheduledTaskHelper;
	
	
	public FindIn<ScheduledTasksParametersTable> findInEntity(ScheduledTasksTable entity) {
		return findIn(entity.getScheduled_tasks_parameters(), this::toSelector);
	}
	
	public FindIn<ScheduledTasksParametersTable> findInEntity(List<ScheduledTasksParametersTable> parameterEntities) {
		return findIn(parameterEntities, this::toSelector);
	}
	
	public FindIn<ScheduledTaskMethodDto.Parameter> findInMethod(ScheduledTaskMethodDto methodDto) {
		return findIn(methodDto.getParameters(), this::toSelector);
	}
	
	public FindIn<ScheduledTaskMethodDto.Parameter> findInMethod(List<ScheduledTaskMethodDto.Parameter> methodParameters) {
		return findIn(methodParameters, this::toSelector);
	}
	
	
	/**
	 * Generic entry point for any element type, given a function that maps each element to a
	 * selector.
	 */
	public <T> FindIn<T> findIn(List<T> parameters, Function<? super T, ScheduledTaskParameterSelector> mapper){
		return new FindIn<T>(parameters, mapper);
	}
	
	
	public ScheduledTaskParameterSelector toSelector(ScheduledTasksParametersTable parameterEntity) {
		// An entity with no component parameter id gets null here, so its selector falls back to
		// matching by position.
		String componentParameterId = scheduledTaskHelper.findComponentParameterId(parameterEntity).orElse(null);
		return new ScheduledTaskParameterSelector(componentParameterId, parameterEntity.getParameter_position());
	}
	
	public ScheduledTaskParameterSelector toSelector(ScheduledTaskMethodDto.Parameter parameterDto) {
		return new ScheduledTaskParameterSelector(parameterDto.getComponentParameterId(), parameterDto.getPosition());
	}
	
	
	/**
	 * The constructor is package-private, so code outside this package obtains a FindIn through
	 * the findIn methods.
	 */
	@AllArgsConstructor(access = AccessLevel.PACKAGE)
	@Getter(AccessLevel.PACKAGE)
	public class FindIn<T> {
		
		private List<T> parameters;
		private Function<? super T, ScheduledTaskParameterSelector> mapper;
		
		public Optional<T> by(ScheduledTasksParametersTable entityParameter) {
			return by(entityParameter, ScheduledTaskParameterFinder.this::toSelector);
		}
		
		public Optional<T> by(ScheduledTaskMethodDto.Parameter parameterDto) {
			return by(parameterDto, ScheduledTaskParameterFinder.this::toSelector);
		}
		
		public <U> Optional<T> by(U otherParameter, Function<? super U, ScheduledTaskParameterSelector> otherMapper){
			ScheduledTaskParameterSelector selector = otherMapper.apply(otherParameter);
			return by(selector);
		}
		
		/**
		 * Linear scan that returns empty for an empty list or no match. equals is called on the
		 * target selector, so the target decides whether ids or positions are compared.
		 */
		public Optional<T> by(ScheduledTaskParameterSelector selector){
			return parameters.stream()
					.filter(parameter -> selector.equals(mapper.apply(parameter)))
					.findFirst();
		}
	}
}
