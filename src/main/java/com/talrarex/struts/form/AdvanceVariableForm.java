/*
 * Struts form bean for one advanced-search variable, filled either from a stored
 * AdvanceSearchVariableTable row or from a ReportVariableForm. Lombok supplies accessors, equals
 * and a builder. The hand-written search-mode accessors expose the enum to the form as a plain
 * string.
 */
package com.talrarex.struts.form;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

@Data
@AllArgsConstructor
@Builder
public class AdvanceVariableForm extends ActionForm {

    private String name;
    private String viewname;
    private String value;
    private String value2;
    private String sortType;
    private String position;
    private String active;
    private String upperCase;
    private SearchMode searchMode;
    private String type;

    private String showFilter;
    private String disableFilter;
    private String dataChooserComboValues;

    @Override
    public ActionErrors validate(ActionMapping mapping,
                                 HttpServletRequest request) {
        // Returning null tells Struts there are no validation errors, so input is never rejected
        // here.
        return null;
    }

    public AdvanceVariableForm() {
        super();
    }

    public AdvanceVariableForm(AdvanceSearchVariableTable asvt) {
        this.name = asvt.getName();
        // Concatenating with an empty string turns a null name into the text "null".
        this.viewname = this.name + "";
        this.value = asvt.getValue();
        this.value2 = asvt.getValue2();
        this.sortType = asvt.getSortType();
        this.position = asvt.getPosition();
        this.active = asvt.getActive();
        this.upperCase = asvt.getUppercase();
        this.searchMode = asvt.getSearchMode();
    }

    /**
     * Only seven fields are copied, so upperCase, searchMode, type and the filter fields stay
     * null.
     */
    public AdvanceVariableForm(ReportVariableForm r) {
        this.name = r.getName();
        this.viewname = r.getViewname();
        this.value = r.getValue();
        this.value2 = r.getValue2();
        this.sortType = r.getSortType();
        this.position = r.getPosition();
        this.active = r.getActive();

    }

    public void reset(ActionMapping mapping, HttpServletRequest request) {

    }

    public String getSearchMode() {
        // A null mode becomes an empty string, so pages never receive null.
        return searchMode == null ? "" : searchMode.name();
    }

    public void setSearchMode(String searchMode) {
        // Converts the submitted string through SearchMode.getEnum; Lombok generates no accessors
        // of its own for this field because these names already exist.
        this.searchMode = SearchMode.getEnum(searchMode);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("name=").append(name);
        sb.append(", value=").append(value);
        sb.append(", value2=").append(value2);
        sb.append("]");
        return sb.toString();
    }
}
