/*
 * Serves the actions held by the workflow component registry as JSON over GET, either as a flat
 * list or grouped by category. Both endpoints build fresh DTOs from the registry on every request,
 * so nothing is cached between calls.
 */
package com.valdador.pwfl.workflow.form.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/workflow/form/actions")
public class ActionController {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public List<ActionDefinitionDto> getActions() {
        List<ActionDefinitionDto> actions = Lists.newArrayList();
        for (ActionDefinition action : componentRegistry.getActions()) {
            actions.add(new ActionDefinitionDto(action));
        }
        return actions;
    }

    @RequestMapping(value = "grouppedByCategories", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Collection<ActionDefinitionDto>> getActionsGrouppedByCategories() {
        // ArrayListMultimap keeps insertion order within a category and lets one DTO sit under
        // several keys. asMap returns a view backed by this multimap, and that view is what gets
        // serialized.
        Multimap<String, ActionDefinitionDto> actionsByCategories = ArrayListMultimap.create();
        for (ActionDefinition action : componentRegistry.getActions()) {
            ActionDefinitionDto snapshot = new ActionDefinitionDto(action);
            // An action in categories A and B appears once under each key. An action with an empty
            // category list appears nowhere in the grouped result.
            for (String category : snapshot.getCategories()) {
                actionsByCategories.put(category, snapshot);
            }
        }
        return actionsByCategories.asMap();
    }
}
