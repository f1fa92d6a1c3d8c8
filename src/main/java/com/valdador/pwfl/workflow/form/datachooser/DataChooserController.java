package com.valdador.pwfl.workflow.form.datachooser;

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

/**
 * Read-only JSON endpoints that list every registered data chooser as a DTO, either as a flat list
 * or grouped by category.
 */
@Controller
@RequestMapping("/workflow/form/datachoosers")
public class DataChooserController {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody List<DataChooserDefinitionDto> getDataChoosers() {
        List<DataChooserDefinitionDto> dataChoosers = Lists.newArrayList();
        // Lists the choosers in the order the registry returns them.
        for (DataChooser dataChooser : componentRegistry.getDataChoosers()) {
            dataChoosers.add(new DataChooserDefinitionDto(dataChooser));
        }
        return dataChoosers;
    }

    /**
     * A chooser with several categories is listed under each of them, sharing one DTO instance. A
     * chooser with no categories appears in no group. Values under a key keep insertion order,
     * because ArrayListMultimap keeps lists.
     */
    @RequestMapping(value = "grouppedByCategories", method = RequestMethod.GET)
    public @ResponseBody Map<String, Collection<DataChooserDefinitionDto>> getDataChoosersGrouppedByCategories() {
        Multimap<String, DataChooserDefinitionDto> dataChoosersByCategories = ArrayListMultimap.create();
        for (DataChooser dataChooser : componentRegistry.getDataChoosers()) {
            DataChooserDefinitionDto snapshot = new DataChooserDefinitionDto(dataChooser);
            for (String category : snapshot.getCategories()) {
                dataChoosersByCategories.put(category, snapshot);
            }
        }
        return dataChoosersByCategories.asMap();
    }

}
