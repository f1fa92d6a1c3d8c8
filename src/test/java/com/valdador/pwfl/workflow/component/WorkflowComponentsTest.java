/*
 * Builds a Spring context with the workflow component registry, its builder styles, the
 * application and validator controllers and the validator evaluator. Before each test it registers
 * two loop applications and one test validator through the registry. The tests then read the
 * registry back in three ways: as JSON listings through MockMvc, by registering the same classes
 * again to see them reported as duplicates, and by invoking the validator directly or through the
 * evaluator. Validation errors reach the validator through ValidationContext, which the validator
 * tests activate and tearDown deactivates.
 */
package com.valdador.pwfl.workflow.component;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.activity.application.loop.EndLoop;
import com.valdador.pwfl.activity.application.loop.StartLoop;
import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorRegistryImpl;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.ApplicationController;
import com.valdador.pwfl.workflow.application.BuilderApplicationDefinitionStyle;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;
import com.valdador.pwfl.workflow.form.validator.BuilderValidatorDefinitionStyle;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.Validator;
import com.valdador.pwfl.workflow.form.validator.ValidatorController;
import com.valdador.pwfl.workflow.form.validator.ValidatorDefinitionBuilder;
import com.valdador.pwfl.workflow.form.validator.ValidatorEvaluator;
import com.valdador.pwfl.workflow.form.validator.ValidatorEvaluatorImpl;
import com.valdador.pwfl.workflow.form.validator.ValidatorMessage;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.form.validator.error.ValidatorEvaluatorException;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Components registered the way the startup hook does it (discovery, builder styles, registry) and
 * listed by the form component controllers; a validator invoked with its resolved parameters.
 */
class WorkflowComponentsTest {

	/**
	 * Rebuilt by setUp for every test, so each test starts with a registry holding exactly the
	 * three components registered there.
	 */
	private AnnotationConfigApplicationContext context;
	private WorkflowComponentRegistry registry;
	private MockMvc mvc;

	@BeforeEach
	void setUp() {
		context = new AnnotationConfigApplicationContext();
		// Supplier beans have to be registered before refresh; the translator registry is built
		// with a null argument and the function listener is the no-op instance.
		context.registerBean(TranslatorRegistry.class, () -> new TranslatorRegistryImpl(null));
		context.registerBean(FunctionListener.class, () -> FunctionListener.NO_OP);
		// The name matters: a Spring application context looks up the bean called messageSource
		// for its own message resolution. ResourceBundleMessageSource searches the basenames in
		// the listed order.
		context.registerBean("messageSource", MessageSource.class, () -> {
			ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
			messages.setBasenames("com/talrarex/i18n/messages", "messages");
			return messages;
		});
		context.register(WorkflowComponentRegistryImpl.class, WorkflowComponentFactory.class, BuilderApplicationDefinitionStyle.class,
				BuilderValidatorDefinitionStyle.class, ApplicationController.class, ValidatorController.class, SpringContext.class,
				MessageHelperBean.class, FunctionFactory.class, FunctionRegistryImpl.class, ValidatorEvaluatorImpl.class);
		// Refresh instantiates all registered classes; getBean works only after it.
		context.refresh();
		registry = context.getBean(WorkflowComponentRegistry.class);
		// Three classes are discovered and all three must register; the later tests rely on every
		// one of them being present.
		RegistrationSummary summary = register();
		assertEquals(3, summary.getRegisteredComponents().size());
		// Standalone MockMvc serves only the endpoints of these two controllers, without a web
		// application context.
		mvc = MockMvcBuilders.standaloneSetup(context.getBean(ApplicationController.class), context.getBean(ValidatorController.class)).build();
	}

	@AfterEach
	void tearDown() {
		// ValidationContext is activated through static calls, so it is cleared here before the
		// context closes and destroys its beans.
		ValidationContext.deactivate();
		context.close();
	}

	/**
	 * The discovery gets class names only, and BeanInstanceFactory obtains the instances through
	 * the test context. Every component is attributed to the given source, and the source's first
	 * argument is the value the duplicate report returns.
	 */
	private RegistrationSummary register() {
		return registry.registerComponents(new SimpleComponentDiscovery(Set.of(StartLoop.class.getName(), EndLoop.class.getName(),
				NotEmptyValidator.class.getName())), new BeanInstanceFactory(context), new ComponentSource("plusworkflow", "PlusWorkflow"));
	}

	@Test
	void listsRegisteredApplicationsAndValidators() throws Exception {
		// Example: only StartLoop and EndLoop are applications, so the list holds exactly their
		// two ids, in any order; the tool agent class name is checked on the first entry.
		mvc.perform(get("/workflow/applications").accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$[*].id", containsInAnyOrder("whileLoopStartAppId", "whileLoopEndAppId")))
				.andExpect(jsonPath("$[0].toolAgent").value("com.valdador.pwfl.workflow.application.ApplicationToolAgent"));
		// Only one validator is registered, so $[0] is notEmptyTestValidator. Its error
		// configuration is true because its definition declares ValidatorMessage.ERROR, and its
		// confirmation configuration is false because it declares no confirmation message.
		mvc.perform(get("/workflow/validators").accept(MediaType.APPLICATION_JSON))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$[*].id", hasItem("notEmptyTestValidator")))
				.andExpect(jsonPath("$[0].errorConfiguration").value(true))
				.andExpect(jsonPath("$[0].confirmationConfiguration").value(false));
	}

	@Test
	void registeringTheSameComponentsAgainReportsThemAsDuplicated() {
		// setUp already registered the same three classes in this registry, so this second pass
		// registers none of them.
		RegistrationSummary again = register();
		assertTrue(again.getRegisteredComponents().isEmpty());
		// The duplicate map goes from component id to the id of the source the component came
		// from.
		assertEquals("plusworkflow", again.getDuplicatedComponents().get("whileLoopStartAppId"));
		// Three duplicates: both loop applications and the validator.
		assertEquals(3, again.getDuplicatedComponents().size());
	}

	@Test
	void validatorGetsItsParameterByIdAndTheErrorsOfTheRunningValidation() {
		// Looked up by the id set in NotEmptyValidator.definition, not by class name.
		Validator validator = registry.getValidator("notEmptyTestValidator");
		ValidationErrors errors = new ValidationErrors();
		// The errors object given to activate is the one validate receives as its ValidationErrors
		// argument, which lets the assertion read it here.
		ValidationContext.activate("process_1", "activity_1", "accept", errors);
		ActivityContextMap contextMap = new ActivityContextMap("process_1", "activity_1", Collections.emptyMap());

		// Example: the empty string fails the isEmpty check and adds one message, while "filled"
		// adds none, so exactly one message is recorded.
		validator.invoke(parameters(""), contextMap, new ContextVariables(validator));
		validator.invoke(parameters("filled"), contextMap, new ContextVariables(validator));

		// A message added without a field name is stored under the null key.
		assertEquals(List.of("value is empty"), errors.getErrors().get(null));
	}

	@Test
	void aValidatorWhoseErrorTextIsNullFailsAsAnErrorOfThatValidator() {
		ValidationErrors errors = new ValidationErrors();
		ValidationContext.activate("process_1", "activity_1", "accept", errors);
		// An error declaration whose text parameter is a STRING holding null.
		DefinedErrorDeclaration nullError = new DefinedErrorDeclaration(new SingleParameterDeclaration(new ParameterValue(Types.STRING, null)));
		// A button declaration for the registered validator id with action "accept", an empty
		// confirmation and the null-text error; the remaining arguments are null or false.
		ValidatorDeclaration declaration = new ValidatorDeclaration(new ButtonComponentDeclaration("notEmptyTestValidator", null, "accept",
				DefinedConfirmationDeclaration.empty(), nullError, null, false));

		// On the null error text the evaluator throws ValidatorEvaluatorException instead of
		// returning.
		assertThrows(ValidatorEvaluatorException.class, () -> context.getBean(ValidatorEvaluator.class)
				.call(declaration, new ActivityContextMap("process_1", "activity_1", Collections.emptyMap())));
		// Besides throwing, the evaluator records a message naming the validator in the activated
		// errors, keyed by the validator's id.
		assertEquals("Blad wykonywania walidatora: notEmptyTestValidator", errors.getErrors().get("notEmptyTestValidator").get(0));
	}

	private Parameters parameters(String value) {
		return new Parameters(List.of(Argument.wrap(value, validatorParameter())));
	}

	/**
	 * Takes the definition from the registered validator, so the argument refers to the same
	 * parameter definition the validator declared.
	 */
	private com.valdador.pwfl.component.ParameterDefinition<?> validatorParameter() {
		return registry.getValidator("notEmptyTestValidator").getParameter("value");
	}

	/**
	 * Discovered by class name in register(); this annotation marks the class as a validator
	 * component.
	 */
	@com.valdador.pwfl.workflow.form.validator.annotation.Validator
	public static class NotEmptyValidator {

		/**
		 * Called with a builder to produce the definition: the id, the name, the ERROR message
		 * kind and one STRING parameter "value", which create() closes.
		 */
		@Define
		public void definition(ValidatorDefinitionBuilder builder) {
			builder.id("notEmptyTestValidator").name("notEmpty").messages(ValidatorMessage.ERROR)
					.parameter().id("value").type(Types.STRING).create();
		}

		/**
		 * The value is bound by parameter id, and errors is the ValidationErrors of the running
		 * validation. A null value and an empty string both count as empty.
		 */
		public void validate(@Param("value") String value, ValidationErrors errors) {
			if (value == null || value.isEmpty()) {
				errors.add("value is empty");
			}
		}
	}
}
