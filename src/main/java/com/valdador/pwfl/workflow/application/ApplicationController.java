/*
 * Exposes the registered workflow applications over HTTP GET as DTOs, either as one flat list or
 * grouped by category. Both endpoints read the current application set from the component registry
 * on each request and wrap each application in a new ApplicationDefinitionDto.
 */
package com.valdador.pwfl.workflow.application;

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
@RequestMapping("/workflow/applications")
public class ApplicationController {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public List<ApplicationDefinitionDto> getApplications() {
        List<ApplicationDefinitionDto> applications = Lists.newArrayList();
        // One DTO is added per registered application, in the order the registry returns them.
        for (Application application : componentRegistry.getApplications()) {
            applications.add(new ApplicationDefinitionDto(application));
        }
        return applications;
    }

    @RequestMapping(method = RequestMethod.GET, value = "grouppedByCategories")
    @ResponseBody
    public Map<String, Collection<ApplicationDefinitionDto>> getApplicationsGrouppedByCategories() {
        Multimap<String, ApplicationDefinitionDto> applicationsByCategories = ArrayListMultimap.create();
        for (Application application : componentRegistry.getApplications()) {
            ApplicationDefinitionDto snapshot = new ApplicationDefinitionDto(application);
            // An application listed under two categories is put under both keys and shares one DTO
            // instance. An application with no categories appears under no key.
            for (String category : snapshot.getCategories()) {
                applicationsByCategories.put(category, snapshot);
            }
        }
        // ArrayListMultimap hashes its keys, so the returned map has no fixed category order.
        // Within one category the DTOs keep registry order.
        return applicationsByCategories.asMap();
    }

}
