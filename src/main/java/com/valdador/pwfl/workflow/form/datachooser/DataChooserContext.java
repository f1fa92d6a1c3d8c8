package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/**
 * The data chooser call running in the current thread: the activity it runs for, the query, the
 * result to fill, the declared mappings and the parameters built for the chooser.
 */
@Getter
public class DataChooserContext implements WorkflowContext {

	private static final ThreadLocal<DataChooserContext> CURRENT = new ThreadLocal<>();

	private final String processId;
	private final String activityId;
	private final ComponentQueryData queryData;
	private final DataChooserResult result;
	private final Collection<MappingDeclaration> mappings;
	@Setter
	private Parameters parameters;
	private boolean enableLog = true;

	private DataChooserContext(String processId, String activityId, ComponentQueryData queryData, DataChooserResult result,
			Collection<MappingDeclaration> mappings) {
		this.processId = processId;
		this.activityId = activityId;
		this.queryData = queryData;
		this.result = result;
		this.mappings = mappings;
	}

	public static DataChooserContext activate(String processId, String activityId, ComponentQueryData queryData, DataChooserResult result,
			Collection<MappingDeclaration> mappings) {
		DataChooserContext context = new DataChooserContext(processId, activityId, queryData, result, mappings);
		CURRENT.set(context);
		return context;
	}

	/** The context of the current thread; IllegalStateException when no data chooser runs. */
	public static DataChooserContext current() {
		DataChooserContext context = CURRENT.get();
		if (context == null) {
			throw new IllegalStateException("No data chooser call is active in this thread");
		}
		return context;
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}

	public static void deactivate() {
		CURRENT.remove();
	}
}
