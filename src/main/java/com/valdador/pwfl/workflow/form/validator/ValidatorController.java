/*
 * Exposes the validators held by the workflow component registry through HTTP GET endpoints under
 * /workflow/validators, wrapping each one in a ValidatorDefinitionDto. The base endpoint returns
 * the wrappers as a flat list in registry order. The grouped endpoint indexes the same wrappers by
 * each of their categories and returns the resulting map as the response body.
 */
package com.valdador.pwfl.workflow.form.validator;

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

@RequestMapping("/workflow/validators")
@Controller
public class ValidatorController {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public List<ComponentDefinitionDto> getValidators() {
        List<ComponentDefinitionDto> validators = Lists.newArrayList();
        for (Validator validator : componentRegistry.getValidators()) {
            validators.add(new ValidatorDefinitionDto(validator));
        }
        return validators;
    }

    @RequestMapping(value = "grouppedByCategories", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Collection<ComponentDefinitionDto>> getValidatorsGrouppedByCategories() {
        Multimap<String, ComponentDefinitionDto> validatorsByCategories = ArrayListMultimap.create();
        for (Validator validator : componentRegistry.getValidators()) {
            ComponentDefinitionDto snapshot = new ValidatorDefinitionDto(validator);
            // A validator with several categories is listed under each of them and shares one DTO
            // instance; a validator with no categories is left out of the grouped result entirely.
            for (String category : snapshot.getCategories()) {
                validatorsByCategories.put(category, snapshot);
            }
        }
        // Each map value holds that category's DTOs in the order the registry yielded their
        // validators.
        return validatorsByCategories.asMap();
    }

}
