/*
 * Strategy for turning a definition class into workflow components: supports checks the class,
 * create builds components through the given instance factory.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.util.List;

public interface ComponentDefinitionStyle {

	boolean supports(Class<?> clazz);
	
	List<WorkflowComponent> create(Class<?> definitionClazz, InstanceFactory instanceFactory);

}
