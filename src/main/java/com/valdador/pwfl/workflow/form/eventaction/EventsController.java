/*
 * Serves GET /workflow/form/events, which returns a catalogue for a form editor. The catalogue
 * lists, for each EventingElement constant, the events that element can raise, translated through
 * this controller's Translator. It also lists each event action definition registered in the
 * component registry, together with the events that action can emit. @ResponseBody writes the
 * returned EventsView directly as the response body. The nested DTOs flatten domain Event objects
 * to a name, a description and ContextVariableDto properties.
 */
package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.component.ComponentDefinitionDto;
import com.valdador.pwfl.component.ContextVariableDto;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/workflow/form/events")
public class EventsController {

    @Autowired
    private TranslatorRegistry translatorRegistry;

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public EventsView getActions() {

        // The translator is looked up per request, keyed by this controller's class, and is passed
        // to each element so its event texts come back translated.
        Translator translator = translatorRegistry.forClass(getClass());

        // Elements follow the enum's declaration order and actions follow the registry's order.
        // Both lists are rebuilt on every call.
        return new EventsView(
                Arrays.stream(EventingElement.values())
                    .map(formEvents -> new EventsView.ElementEventsDto(formEvents,
                            formEvents.getEvents(translator).stream()
                                .map(EventsView.EventDto::new)
                                .collect(Collectors.toList())))
                    .collect(Collectors.toList()),
                componentRegistry.getEventActions().stream()
                    .map(EventsView.EventActionDefinitionDto::new)
                    .collect(Collectors.toList())
        );
    }

    @Value
    static class EventsView {
        private final List<ElementEventsDto> elements;
        private final List<EventActionDefinitionDto> actions;

        @Value
        static class ElementEventsDto {
            private final EventingElement type;
            private final List<EventDto> events;
        }

        @Value
        static class EventDto {
            private final String name;
            private final String description;
            private final List<ContextVariableDto> properties;

            /**
             * Each property is copied into a new ContextVariableDto, so the response never exposes
             * the domain Event objects themselves.
             */
            EventDto(Event event) {
                this.name = event.getName();
                this.description = event.getDescription();
                this.properties = event.getProperties().stream()
                        .map(ContextVariableDto::new)
                        .collect(Collectors.toList());
            }
        }

        /**
         * Equality also compares the fields inherited from ComponentDefinitionDto, not only the
         * events list.
         */
        @EqualsAndHashCode(callSuper = true)
        @Value
        static class EventActionDefinitionDto extends ComponentDefinitionDto {
            private final List<EventDto> events;

            /**
             * super copies the shared definition fields. The action's events are converted with
             * the same EventDto as element events, so both appear in one shape.
             */
            EventActionDefinitionDto(EventActionDefinition definition) {
                super(definition);
                events = definition.getEvents().stream()
                        .map(EventDto::new)
                        .collect(Collectors.toList());
            }
        }

    }
}
