/*
 * Registers one action class, one data chooser and one variable setter through the workflow
 * component registry in a fresh Spring context, then reads them back with MockMvc through the
 * three form controllers. Each nested class has a @Define method that fills a definition builder.
 * The JSON checks follow the ids, destinations, mappings and parameters those builders declare, in
 * declaration order.
 */
package com.valdador.pwfl.workflow.form;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorRegistryImpl;
import com.valdador.pwfl.workflow.component.WorkflowComponentFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;
import com.valdador.pwfl.workflow.form.action.ActionController;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.BuilderActionDefinitionStyle;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.datachooser.BuilderDataChooserDefinitionStyle;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserController;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserDefinitionBuilder;
import com.valdador.pwfl.workflow.form.variablesetter.BuilderVariableSetterDefinitionStyle;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterController;
import com.valdador.pwfl.workflow.form.variablesetter.VariableSetterDefinitionBuilder;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The form editor's lists of actions, data choosers and variable setters: components registered as
 * the startup hook registers them (discovery, builder styles, registry), served by their controllers.
 */
class FormComponentControllersTest {

    @Test
    void listsRegisteredActionsDataChoosersAndVariableSetters() throws Exception {
        // Created empty so the supplier bean and the classes can be registered before refresh.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // A TranslatorRegistry bean built with a null argument.
            context.registerBean(TranslatorRegistry.class, () -> new TranslatorRegistryImpl(null));
            context.register(WorkflowComponentRegistryImpl.class, WorkflowComponentFactory.class, BuilderActionDefinitionStyle.class,
                    BuilderDataChooserDefinitionStyle.class, BuilderVariableSetterDefinitionStyle.class, ActionController.class,
                    DataChooserController.class, VariableSetterController.class);
            context.refresh();
            // Registration runs after refresh. The discovery names the three nested classes,
            // BeanInstanceFactory obtains their instances through the context, and all three are
            // attributed to one component source.
            context.getBean(WorkflowComponentRegistry.class).registerComponents(
                    new SimpleComponentDiscovery(Set.of(TestActions.class.getName(), ContractorChooser.class.getName(),
                            UpperCaseSetter.class.getName())),
                    new BeanInstanceFactory(context), new ComponentSource("plusworkflow", "PlusWorkflow"));
            // Standalone MockMvc serves only these three controllers.
            MockMvc mvc = MockMvcBuilders.standaloneSetup(context.getBean(ActionController.class),
                    context.getBean(DataChooserController.class), context.getBean(VariableSetterController.class)).build();

            // contains requires the exact list in order. There is one action, and its destinations
            // come out in the order destination() was called: BUTTON, then VARIABLE.
            mvc.perform(get("/workflow/form/actions").accept(MediaType.APPLICATION_JSON))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$[*].id", contains("openInvoice")))
                    .andExpect(jsonPath("$[0].destinations[*].type", contains("BUTTON", "VARIABLE")));
            // Mappings keep their declaration order, nip then contractor. self is true only for
            // contractor, the one built with asSelf(), and the single parameter is city.
            mvc.perform(get("/workflow/form/datachoosers").accept(MediaType.APPLICATION_JSON))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$[*].id", contains("contractorChooser")))
                    .andExpect(jsonPath("$[0].mappings[*].id", contains("nip", "contractor")))
                    .andExpect(jsonPath("$[0].mappings[*].self", contains(false, true)))
                    .andExpect(jsonPath("$[0].parameters[*].id", contains("city")));
            // The variable setter listing is served under this path; its one entry carries the
            // "text" parameter.
            mvc.perform(get("/workflow/variablessetters").accept(MediaType.APPLICATION_JSON))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$[*].id", contains("upperCaseSetter")))
                    .andExpect(jsonPath("$[0].parameters[*].id", contains("text")));
        }
    }

    @Actions
    public static class TestActions {

        @Define
        public void openInvoice(ActionDefinitionBuilder builder) {
            builder.id("openInvoice").name("openInvoice")
                    .destination(ActionDestination.Type.BUTTON)
                    .destination(ActionDestination.Type.VARIABLE);
        }
    }

    @com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser
    public static class ContractorChooser {

        @Define
        public void definition(DataChooserDefinitionBuilder builder) {
            // parameter() and mapping() each open a nested builder that create() closes, returning
            // to the chooser builder so the calls chain.
            builder.id("contractorChooser").name("contractors")
                    .parameter().id("city").type(Types.STRING).create()
                    .mapping().id("nip").name("nip").type(Types.STRING).create()
                    .mapping().id("contractor").name("contractor").type(Types.STRING).asSelf().create();
        }

        public void data(@Param("city") String city) {
        }
    }

    @com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter
    public static class UpperCaseSetter {

        /**
         * Declares the setter's id, name and one STRING parameter "text".
         */
        @Define
        public void definition(VariableSetterDefinitionBuilder builder) {
            builder.id("upperCaseSetter").name("upperCase")
                    .parameter().id("text").type(Types.STRING).create();
        }

        /**
         * Example: "abc" becomes "ABC"; a null text throws NullPointerException.
         */
        public String set(@Param("text") String text) {
            return text.toUpperCase();
        }
    }
}
