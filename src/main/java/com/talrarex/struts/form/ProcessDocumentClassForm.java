/*
 * Struts form bean carrying two identifiers, a process definition id and a document class id,
 * through plain getters and setters; both start as null.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

public class ProcessDocumentClassForm extends ActionForm {
    private String processDefId;
    private String docclassId;

    public ProcessDocumentClassForm() {

    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getDocclassId() {
        return docclassId;
    }

    public void setDocclassId(String docclassId) {
        this.docclassId = docclassId;
    }
}
