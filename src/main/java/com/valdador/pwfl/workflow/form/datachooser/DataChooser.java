package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.InvocableComponent;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * A registered data chooser: its definition (with mappings) and the data method of the defining class.
 * The method takes its parameters by id; the DataChooserResult to fill, the query (ComponentQueryData,
 * its Pagination), the DataChooserContext, ActivityContextMap and ContextVariables by type.
 */
public class DataChooser extends InvocableComponent {

	private final List<Mapping> mappings;
	private final boolean customMappingsEnabled;

	public DataChooser(DataChooserDefinition definition, Method method, Object instance) {
		super(definition, method, instance);
		this.mappings = definition.getMappings();
		this.customMappingsEnabled = definition.areCustomMappingsEnabled();
	}

	public List<Mapping> getMappings() {
		return mappings != null ? mappings : Collections.emptyList();
	}

	public boolean areCustomMappingsEnabled() {
		return customMappingsEnabled;
	}

	@Override
	public void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables) {
		DataChooserContext context = DataChooserContext.isActive() ? DataChooserContext.current() : null;
		invokeMethod(parameters,
				context != null ? context.getResult() : null,
				context != null ? context.getQueryData() : null,
				context != null && context.getQueryData() != null ? context.getQueryData().getPagination() : null,
				context, contextMap, contextVariables);
	}
}
