// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.toolagent;

import java.util.concurrent.Callable;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ApplicationBusy;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotDefined;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotStarted;
import org.enhydra.shark.api.internal.toolagent.ToolAgent;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/**
 * The web-service tool agent: the implementation is supplied by a registered provider (a plug-in);
 * without one, calls fail.
 */
public class SOAPToolAgent extends AbstractToolAgent {

	private static volatile Callable<? extends ToolAgent> provider;

	private ToolAgent delegate;

	public static void registerImplementationProvider(Callable<? extends ToolAgent> implementationProvider) {
		provider = implementationProvider;
	}

	public static void unregisterImplementationProvider() {
		provider = null;
	}

	/** A new agent from the registered provider. */
	public static ToolAgent createAgent() throws ToolAgentGeneralException {
		Callable<? extends ToolAgent> p = provider;
		// Without a registered provider this stub throws here, unlike the engine's own web-service
		// tool agent, which makes the web-service call itself and needs no provider.
		if (p == null) {
			throw new ToolAgentGeneralException("No web-service tool agent implementation is registered");
		}
		try {
			return p.call();
		} catch (Exception e) {
			throw new ToolAgentGeneralException("Cannot create web-service tool agent", e);
		}
	}

	@Override
	public void configure(CallbackUtilities cus) throws Exception {
		super.configure(cus);
		delegate = createAgent();
		delegate.configure(cus);
	}

	@Override
	public void invokeApplication(SharkTransaction t, long handle, String applicationName, String procInstId, String assId, AppParameter[] parameters,
			Integer appMode) throws ApplicationNotStarted, ApplicationNotDefined, ApplicationBusy, ToolAgentGeneralException {
		if (delegate == null) {
			delegate = createAgent();
		}
		delegate.invokeApplication(t, handle, applicationName, procInstId, assId, parameters, appMode);
	}

	@Override
	public long requestAppStatus(SharkTransaction t, long handle, String procInstId, String assId, AppParameter[] parameters)
			throws ApplicationBusy, ToolAgentGeneralException {
		return delegate == null ? status : delegate.requestAppStatus(t, handle, procInstId, assId, parameters);
	}

	@Override
	public Object resolveInputParameters() {
		return delegate == null ? null : delegate.resolveInputParameters();
	}
}
