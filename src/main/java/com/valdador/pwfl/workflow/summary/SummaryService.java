/*
 * Resolves the single process definition a view is limited to, using the view's advanced search
 * variables. A non-null procDefId value wins. Otherwise processType is used only when it names
 * exactly one non-blank definition. Any other case gives an empty result.
 */
package com.valdador.pwfl.workflow.summary;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.util.CoreTools;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SummaryService {

    public Optional<String> getProcessDefIdFromView(String viewId) {
        // A blank view id returns empty without loading the view's variables.
        if (StringUtils.isBlank(viewId)) {
            return Optional.empty();
        }
        List<AdvanceSearchVariableTable> variables = CoreTools.getAllAdvanceSearchVariableInView(viewId);
        Optional<AdvanceSearchVariableTable> optionalProcDefIdVariable = variables.stream()
                .filter(advanceSearchVariableTable -> advanceSearchVariableTable.getName().equals("procDefId"))
                .findFirst();
        AdvanceSearchVariableTable procDefIdVariable = optionalProcDefIdVariable.orElse(null);
        // A procDefId variable whose value is null does not end the search; the lookup falls
        // through to processType.
        if (procDefIdVariable != null && procDefIdVariable.getValue() != null) {
            return Optional.of(procDefIdVariable.getValue());
        }
        Optional<AdvanceSearchVariableTable> optionalProcessTypeVariable = variables.stream()
                .filter(advanceSearchVariableTable -> advanceSearchVariableTable.getName().equals("processType"))
                .findFirst();
        if (!optionalProcessTypeVariable.isPresent()) {
            return Optional.empty();
        }
        AdvanceSearchVariableTable processTypeVariable = optionalProcessTypeVariable.get();
        String processType = processTypeVariable.getValue();
        if (processType == null) {
            return Optional.empty();
        }
        // processType can hold several definitions separated by semicolons.
        String[] processTypeArray = processType.split(";");
        // Examples: "a" gives "a"; "a;b" gives two entries and so empty; "" splits to one blank
        // entry and so empty; "a;" gives "a", because split drops trailing empty strings.
        return processTypeArray.length == 1 && StringUtils.isNotBlank(processTypeArray[0]) ? Optional.of(processTypeArray[0]) : Optional.empty();
    }
}
