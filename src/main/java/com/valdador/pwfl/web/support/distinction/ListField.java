/*
 * A Field that carries a selectable list of ListValue options plus the id of a target field. The
 * public constructors fix the type to CUSTOM_LIST, while the protected one lets subclasses such as
 * ViewListField supply another type. values starts as an empty mutable list, which setValues
 * replaces.
 */
package com.valdador.pwfl.web.support.distinction;

import com.valdador.pwfl.distinction.domain.Field;
import com.valdador.pwfl.distinction.domain.FieldType;

import java.util.ArrayList;
import java.util.List;

public class ListField extends Field {

    private List<ListValue> values = new ArrayList<>();
    private String targetFieldId;

    public ListField() {
        super(FieldType.CUSTOM_LIST.getType());
    }

    public ListField(String id, String name) {
        super(FieldType.CUSTOM_LIST.getType(), id, name);
    }

    protected ListField(int type, String id, String name) {
        super(type, id, name);
    }

    public List<ListValue> getValues() {
        return values;
    }

    public void setValues(List<ListValue> values) {
        this.values = values;
    }

    public String getTargetFieldId() {
        return targetFieldId;
    }

    public void setTargetFieldId(String targetFieldId) {
        this.targetFieldId = targetFieldId;
    }

}
