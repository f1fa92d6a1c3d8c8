/*
 * Maps a variable id to the WorkflowDataColumn that stores its values. Ids recognised as a
 * MutableFormalParameter take the column from that parameter's type. Any other id is looked up as
 * a data field of the process definition. That definition sits inside the XPDL package named by
 * the meta's package id and version, and the field's VariableType supplies the column. A lookup
 * failure surfaces as an exception from these calls.
 */
package com.valdador.pwfl.workflow.rodo.service;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.rodo.meta.MutableFormalParameter;
import com.valdador.pwfl.workflow.rodo.meta.ProcessDataUpdateMeta;
import com.valdador.pwfl.workflow.variable.type.VariableType;
import com.valdador.pwfl.workflow.variable.type.WorkflowDataColumn;

import java.util.Optional;

import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.stereotype.Service;

@Service
public class WorkflowDataColumnResolver {

    public WorkflowDataColumn resolveWorkflowDataColumn(ProcessDataUpdateMeta updateMeta, String variableId) {
        // The package is fetched before the formal-parameter check, so it is loaded even when that
        // check returns first.
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(updateMeta.getPackageId(), updateMeta.getPackageVersion());

        Optional<MutableFormalParameter> optionalFormalParameter = MutableFormalParameter.fromId(variableId);
        if(optionalFormalParameter.isPresent()) {
            return optionalFormalParameter.get().getType().getWorkflowDataColumn();
        }

        DataField dataField = pack.getWorkflowProcess(updateMeta.getProcessDefId()).getDataField(variableId);
        VariableType variableType = VariableType.getVariableType(dataField);
        return variableType.getWorkflowDataColumn();
    }
}
