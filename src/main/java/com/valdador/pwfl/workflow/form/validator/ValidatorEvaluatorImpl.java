/*
 * Runs one configured validator declaration against an activity's variables and records its
 * progress in the ValidationContext returned by current(). Before the validator runs, the
 * declaration's confirmation message and title and its error text are evaluated as string
 * parameters through the inherited ComponentEvaluator argument logic, and the results are stored
 * in that context. The validator is then looked up in the component registry by the declaration id
 * and invoked through a Glowroot-traced wrapper. On failure, a localized generic message and the
 * root cause's message are added to the validation errors, and the exception is rethrown as
 * ValidatorEvaluatorException.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.IndexedValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.error.DefinedConfirmation;
import com.valdador.pwfl.workflow.form.validator.error.DefinedError;
import com.valdador.pwfl.workflow.form.validator.error.ValidatorEvaluatorException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.glowroot.agent.api.Instrumentation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ValidatorEvaluatorImpl extends ComponentEvaluator implements ValidatorEvaluator {

    /**
     * Resolves the validator component by declaration id, both for the main call and once in each
     * string-parameter evaluation.
     */
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public ValidatorEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public void call(ValidatorDeclaration declaration, ActivityContextMap context) {
        // A plain declaration gets a null index, which makes logStartOfEvaluation leave the index
        // out of its log line.
        call(new IndexedValidatorDeclaration(declaration, null), context);
    }

    @Override
    public void call(IndexedValidatorDeclaration indexedValidatorDeclaration, ActivityContextMap context) {
        final ValidatorDeclaration declaration = indexedValidatorDeclaration.validatorDeclaration();
        // Inactive declarations return before the current validator is set, so nothing is recorded
        // in the validation context.
        if (declaration.isInactive()) {
            log.info("Validator " + declaration.getId() + " is inactive");
            return;
        }
        ValidationContext validationContext = ValidationContext.current();
        // Errors added from here on belong to this validator; the finally block clears the marker
        // on both success and failure.
        validationContext.getValidationErrors().setCurrentValidator(declaration.getId());
        try {
            Map<String, Variable> variables = context.getVariables();
            // Confirmation and error texts are evaluated before the validator runs, so a failing
            // expression in them is reported through the same catch path as a failing validator.
            DefinedConfirmation confirmation = createConfirmation(declaration, variables);
            DefinedError error = createError(declaration, variables);
            validationContext.setConfirmation(confirmation);
            validationContext.setError(error);
            Validator validator = componentRegistry.getValidator(declaration.getId());
            logStartOfEvaluation(validator, indexedValidatorDeclaration);
            callValidatorWithTrace(new GlowrootValidatorMetadata(validator), declaration, context, validationContext, validator);
            // Reached only after a successful run; an exception skips this step.
            validationContext.enableLogging();
        } catch (Exception e) {
            // Two entries are appended: the generic message carrying the validator id, and the
            // innermost cause's message, for example the message of an exception wrapped inside
            // another.
            validationContext.getValidationErrors().add(MessageHelper.getMessage("Blad_wykonywania_walidatora", new Object[]{declaration.getId()}));
            validationContext.getValidationErrors().add(errorMessage(rootCause(e)));
            throw new ValidatorEvaluatorException(e);
        } finally {
            validationContext.getValidationErrors().removeCurrentValidator();
        }
    }

    /**
     * The trace message template reads id and name from argument zero, which is why a metadata
     * holder is passed first instead of the validator itself.
     */
    @Instrumentation.TraceEntry(timer = "Calling validator", message = "Calling validator [{{0.id}}] ({{0.name}})")
    private void callValidatorWithTrace(GlowrootValidatorMetadata validatorMetadata, ValidatorDeclaration declaration, ActivityContextMap context,
                                        ValidationContext validationContext, Validator validator) {
        // Delegates to the four-argument call inherited from ComponentEvaluator, passing the
        // action name held by the validation context.
        call(declaration, validator, context, validationContext.getActionName());

    }

    private DefinedError createError(ValidatorDeclaration declaration, Map<String, Variable> variables) {
        DefinedErrorDeclaration errorDeclaration = declaration.getError();
        Argument evaluated = evaluateStringParam(declaration, errorDeclaration.getErrorDeclaration(), variables, "error");
        return new DefinedError(evaluated.get().toString());
    }

    private DefinedConfirmation createConfirmation(ValidatorDeclaration declaration, Map<String, Variable> variables) {
        DefinedConfirmationDeclaration confirmationDeclaration = declaration.getConfirmation();
        Argument messageArgument = evaluateStringParam(declaration, confirmationDeclaration.getMessageDeclaration(), variables, "confirmationMessage");
        Argument titleArgument = evaluateStringParam(declaration, confirmationDeclaration.getTitleDeclaration(), variables, "confirmationTitle");
        String message = messageArgument.get().toString();
        String title = titleArgument.get().toString();
        return new DefinedConfirmation(message, title);
    }

    /**
     * Builds a one-off STRING parameter definition under the given id and resolves the declared
     * expression through the inherited getArgument, using context variables built from the
     * validator; callers take toString of the resulting value.
     */
    private Argument evaluateStringParam(ValidatorDeclaration declaration, ParameterDeclaration parameterDeclaration, Map<String, Variable> variables, String id) {
        Validator validator = componentRegistry.getValidator(declaration.getId());
        ContextVariables contextVariables = new ContextVariables(validator);
        ParameterDefinition<?> confirmationDefinition = new ParameterDefinition<>(id, Types.STRING);
        return getArgument(declaration, confirmationDefinition, parameterDeclaration,
                variables, contextVariables);
    }

    /**
     * Follows getCause links to the innermost throwable: for A caused by B caused by C, the result
     * is C, and an exception with no cause returns itself.
     */
    private Throwable rootCause(Throwable sourceException) {
        Throwable rootException = sourceException;
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
    }

    private String errorMessage(Throwable e) {
        return e.getLocalizedMessage();
    }

    private void logStartOfEvaluation(Validator validator, IndexedValidatorDeclaration indexedValidator) {
        String customDescription = indexedValidator.validatorDeclaration().getShortenedCustomDescription();
        if (indexedValidator.index() == null) {
            log.info("Evaluating validator [{}, customDescription={}]", validator, customDescription);
        } else {
            log.info("Evaluating validator [{}, customDescription={}, index={}]", validator, customDescription, indexedValidator.index());
        }
    }

    @Getter
    private static class GlowrootValidatorMetadata {
        private String id;
        private String name;

        public GlowrootValidatorMetadata(Validator validator) {
            this.id = validator.getId();
            this.name = validator.getName();
        }
    }

}
