/*
 * Exposes the registered variable setters over HTTP GET as lists of DTOs, either flat or grouped
 * by category, and reads the registry again on every request.
 */
package com.valdador.pwfl.workflow.form.variablesetter;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.ComponentDefinitionDto;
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
@RequestMapping("/workflow/variablessetters")
public class VariableSetterController {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public List<ComponentDefinitionDto> getVariableSetters() {
        // Builds one DTO per registered setter, in the order the registry returns them.
        List<ComponentDefinitionDto> variableSetters = Lists.newArrayList();
        for (VariableSetter variableSetter : componentRegistry.getVariableSetters()) {
            variableSetters.add(new ComponentDefinitionDto(variableSetter));
        }
        return variableSetters;
    }

    @RequestMapping(value = "grouppedByCategories", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Collection<ComponentDefinitionDto>> getVariableSettersGrouppedByCategories() {
        // A setter is added once under each of its categories. A setter with categories a and b
        // therefore appears in both groups, and a setter with no categories appears in none. The
        // list multimap puts the same snapshot instance in each group and keeps repeated entries.
        Multimap<String, ComponentDefinitionDto> variableSettersByCategories = ArrayListMultimap.create();
        for (VariableSetter variableSetter : componentRegistry.getVariableSetters()) {
            ComponentDefinitionDto snapshot = new ComponentDefinitionDto(variableSetter);
            for (String category : snapshot.getCategories()) {
                variableSettersByCategories.put(category, snapshot);
            }
        }
        // asMap turns the multimap into a map from each category to its collection of setters,
        // which becomes the response body.
        return variableSettersByCategories.asMap();
    }

}
