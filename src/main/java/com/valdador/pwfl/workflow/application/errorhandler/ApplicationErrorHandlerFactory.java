/*
 * Spring component that turns an error-handler declaration into a ready handler for one failure.
 * Each declared parameter is evaluated through EvaluableParameter against the given variables,
 * context variables and function registry, with its expected type taken from the declaration's
 * static definition table. STOP builds a BlockErrorHandler with a comment and user message, and
 * CONTINUE builds a ContinueErrorHandler with a comment and the variables and values to set. A
 * missing declaration gives a bare BlockErrorHandler.
 */
package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.component.EvaluableParameter;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.application.declaration.ApplicationErrorHandlerDeclaration;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApplicationErrorHandlerFactory {

	@Autowired
	private FunctionRegistry functionRegistry;

	public ApplicationErrorHandler getErrorHandler(ApplicationErrorHandlerDeclaration declaration, Map<String, Variable> variables,
			ContextVariables contextVariables, Exception ex) {
		// No declaration, as when the parser saw an empty object, means blocking with no comment
		// or message.
		if (declaration == null) {
			log.info("Executing default BLOCK error handler.");
			return new BlockErrorHandler();
		}
		switch (declaration.getType()) {
		case STOP:
			BlockErrorHandler stopHandler = new BlockErrorHandler();
			stopHandler.setComment(this.resolveComment(declaration, variables, contextVariables, ex));
			stopHandler.setUserMessage(this.resolveUserMessage(declaration, variables, contextVariables));
			log.info("Executing BLOCK error handler: {}", stopHandler);
			return stopHandler;
		case CONTINUE:
			ContinueErrorHandler continueHandler = new ContinueErrorHandler();
			continueHandler.setComment(this.resolveComment(declaration, variables, contextVariables, ex));
			continueHandler.setVariables(this.resolveVariables(declaration, variables, contextVariables));
			continueHandler.setValues(this.resolveValues(declaration, variables, contextVariables));
			log.info("Executing CONTINUE error handler: {}", continueHandler);
			return continueHandler;
		// The switch covers both current enum types, so this branch acts only if a type is added.
		default:
			log.info("Unknown error handler type - {}. Executing default BLOCK error handler.", declaration.getType());
			return new BlockErrorHandler();
		}
	}

	/**
	 * Returns null when no comment is declared, even if addErrorToComment is true, so the error
	 * text is only ever added to a declared comment.
	 */
	private String resolveComment(ApplicationErrorHandlerDeclaration declaration, Map<String, Variable> variables,
			ContextVariables contextVariables, Exception ex) {
		if (declaration.getComment() == null) {
			return null;
		}
		String commentContent = this.getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("comment"),
				declaration.getComment(), variables, contextVariables);

		if (declaration.getAddErrorToComment() != null) {
			Boolean shouldResolveException = this.getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("addErrorToComment"),
					declaration.getAddErrorToComment(), variables, contextVariables);
			// The evaluated flag is unboxed here, so it must not be null. With a comment "Lookup
			// failed" and a root cause message "timeout" the result is "Lookup failed: timeout";
			// an empty comment gives just "timeout".
			if (shouldResolveException) {
				String rootMessage = this.rootMessage(ex);
				if (StringUtils.isNotEmpty(commentContent)) {
					commentContent += ": " + rootMessage;
				} else {
					commentContent = rootMessage;
				}
			}
		}
		return commentContent;
	}

	/**
	 * Falls back to "Unknown exception" when the root message is null, empty or whitespace.
	 */
	private String rootMessage(Exception ex) {
		Throwable rootException = this.rootCause(ex);
		return StringUtils.isBlank(rootException.getMessage()) ? "Unknown exception" : rootException.getMessage();
	}

	/**
	 * Follows getCause until it returns null, so an exception with no cause is its own root.
	 */
	private Throwable rootCause(Throwable exception) {
		Throwable rootException = exception;
		while (rootException.getCause() != null) {
			rootException = rootException.getCause();
		}
		return rootException;
	}

	private String resolveUserMessage(ApplicationErrorHandlerDeclaration declaration, Map<String, Variable> variables,
			ContextVariables contextVariables) {
		if (declaration.getUserMessage() == null) {
			return null;
		}
		return this.getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("userMessage"),
				declaration.getUserMessage(), variables, contextVariables);
	}

	/**
	 * Either a missing setters map or a missing "variables" entry gives null, which the continue
	 * handler treats as nothing to set.
	 */
	private Variable[] resolveVariables(ApplicationErrorHandlerDeclaration declaration, Map<String, Variable> variables,
			ContextVariables contextVariables) {
		if (declaration.getSetters() == null || declaration.getSetters().get("variables") == null) {
			return null;
		}
		return this.getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("variables"),
				declaration.getSetters().get("variables"), variables, contextVariables);
	}

	private String[] resolveValues(ApplicationErrorHandlerDeclaration declaration, Map<String, Variable> variables,
			ContextVariables contextVariables) {
		if (declaration.getSetters() == null || declaration.getSetters().get("values") == null) {
			return null;
		}
		return this.getArgument(ApplicationErrorHandlerDeclaration.getParameterDefinition("values"),
				declaration.getSetters().get("values"), variables, contextVariables);
	}

	/**
	 * Unchecked cast: the type the caller expects must match the type in the parameter definition,
	 * or a ClassCastException surfaces at the call site.
	 */
	private <T> T getArgument(ParameterDefinition<?> parameter, ParameterDeclaration parameterDeclaration,
			Map<String, Variable> variables, ContextVariables contextVariables) {
		EvaluableParameter evaluableParameter = new EvaluableParameter(parameter, parameterDeclaration, variables,
				functionRegistry, contextVariables);
		return (T) evaluableParameter.getEvaluated().get();
	}

}
