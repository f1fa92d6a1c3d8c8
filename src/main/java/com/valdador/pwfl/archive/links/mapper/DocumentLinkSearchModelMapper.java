/*
 * Flattens link-search filter models into two shapes: an array of VariableListForm rows and a
 * name-to-value map. getLinkFiltersCriteria emits a "linkId" row first, then one row per filter in
 * input order. getFiltersMap keys each flattened value by the filter name. Both reduce a filter's
 * value the same way: a range yields its from and to parts, otherwise the single value is used, or
 * the value list joined with ";" when that value is blank.
 */
package com.valdador.pwfl.archive.links.mapper;

import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentLinkSearchModelMapper {

    private final SystemPropertiesBean systemPropertiesBean;

    public VariableListForm[] getLinkFiltersCriteria(
            Long id,
            List<DocumentSearchVariableSearchModel> linkFilters
    ) {
        List<VariableListForm> lines = new ArrayList<>();

        VariableListForm linkId = new VariableListForm();
        linkId.setVarName("linkId");
        linkId.setVarValue(String.valueOf(id));
        linkId.setVarType("String");
        // The link id row always sits at index 0, and each filter goes to i + 1, so row order
        // follows the input list.
        lines.add(0, linkId);

        for (int i = 0; i < linkFilters.size(); i++) {

            DocumentSearchVariableSearchModel indexFilter = linkFilters.get(i);

            VariableListForm linkFilter = new VariableListForm();

            linkFilter.setSearchMode(indexFilter.value().isRangeActive() ? "range" : "default");
            linkFilter.setVarName(indexFilter.id());
            linkFilter.setVarID(indexFilter.id());
            // getType must be non-null here, since it is lowercased without a check.
            linkFilter.setVarType(indexFilter.value().getType().toLowerCase());
            // The show flag is carried as the string "on" or as null, not as a boolean.
            linkFilter.setVarShow(indexFilter.value().getExtraValueSearchModel().isShowColumn() ? "on" : null);
            linkFilter.setVarOperator(indexFilter.value().getOperation());

            // A range splits across two fields: from goes to varValue and to goes to varValue2.
            if (indexFilter.value().isRangeActive()) {
                linkFilter.setVarValue(indexFilter.value().getFrom());
                linkFilter.setVarValue2(indexFilter.value().getTo());
            } else {
                // A blank single value falls back to the list, e.g. ["A", "B"] becomes "A;B".
                if (StringUtils.isNotBlank(indexFilter.value().getValue())) {
                    linkFilter.setVarValue(indexFilter.value().getValue());
                } else {
                    linkFilter.setVarValue(StringUtils.join(indexFilter.value().getValues(), ";"));
                }
            }

            lines.add(i + 1, linkFilter);
        }

        return lines.toArray(new VariableListForm[0]);
    }

    public Map<String, Object> getFiltersMap(
            List<DocumentSearchVariableSearchModel> linkFilters
    ) {
        Map<String, Object> nameValueMap = new HashMap<>();

        for (DocumentSearchVariableSearchModel filter : linkFilters) {
            String name = filter.name();
            String value;

            if (filter.value().isRangeActive()) {
                String from = filter.value().getFrom();
                String to = filter.value().getTo();
                // Missing range ends become empty text, so from "5" with no to gives "5;".
                value = (from != null ? from : "") + ";" + (to != null ? to : "");
            } else {
                value = filter.value().getValue();
                if (StringUtils.isBlank(value)) {
                    // StringUtils.join returns null for a null list, and that null value is then
                    // skipped below.
                    value = StringUtils.join(filter.value().getValues(), ";");
                }
            }

            // Filters with a null name or value are left out, and a repeated name keeps the last
            // filter's value.
            if (name != null && value != null) {
                nameValueMap.put(name, value);
            }
        }

        return nameValueMap;
    }
}
