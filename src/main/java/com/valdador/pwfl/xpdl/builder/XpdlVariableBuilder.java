/*
 * Builds one XPDL DataField element. Each static factory fixes the basic type, and the date and
 * date-time factories also fix a subtype while storing the value as STRING. The with-methods
 * replace the two timestamps before buildElement writes the Id, Name and IsArray attributes, a
 * DataType/BasicType child and an ExtendedAttributes block.
 */
package com.valdador.pwfl.xpdl.builder;

import java.time.LocalDateTime;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A process variable (data field). Date and date-time variables are strings with the SUBTYPE
 * extended attribute, as VariableType reads them.
 */
public class XpdlVariableBuilder extends XpdlBaseBuilder {

    private final String id;
    private final String name;
    private final String basicType;
    /**
     * Null for the four plain types; only a non-null subtype produces a SUBTYPE extended
     * attribute.
     */
    private final String subtype;
    /**
     * Taken when the builder object is constructed, so builders made at different moments carry
     * different dates unless overridden.
     */
    private LocalDateTime creationDate = LocalDateTime.now();
    /**
     * Field initializers run in order, so this copies the creation time and both dates start
     * equal. A later withCreationDate call does not move this one along.
     */
    private LocalDateTime modificationDate = creationDate;

    private XpdlVariableBuilder(String id, String name, String basicType, String subtype) {
        this.id = id;
        this.name = name;
        this.basicType = basicType;
        this.subtype = subtype;
    }

    public static XpdlVariableBuilder createString(String id, String name) {
        return new XpdlVariableBuilder(id, name, "STRING", null);
    }

    public static XpdlVariableBuilder createInteger(String id, String name) {
        return new XpdlVariableBuilder(id, name, "INTEGER", null);
    }

    public static XpdlVariableBuilder createFloat(String id, String name) {
        return new XpdlVariableBuilder(id, name, "FLOAT", null);
    }

    public static XpdlVariableBuilder createBoolean(String id, String name) {
        return new XpdlVariableBuilder(id, name, "BOOLEAN", null);
    }

    public static XpdlVariableBuilder createDate(String id, String name) {
        return new XpdlVariableBuilder(id, name, "STRING", "DATE");
    }

    public static XpdlVariableBuilder createDateTime(String id, String name) {
        return new XpdlVariableBuilder(id, name, "STRING", "DATETIME");
    }

    /**
     * Must not be null, since buildElement calls format on it through formatDateTime.
     */
    public XpdlVariableBuilder withCreationDate(LocalDateTime creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public XpdlVariableBuilder withModificationDate(LocalDateTime modificationDate) {
        this.modificationDate = modificationDate;
        return this;
    }

    public String getId() {
        return id;
    }

    @Override
    public Element buildElement(Document document) {
        Element dataField = createElement(document, "DataField");
        dataField.setAttribute("Id", id);
        // Always FALSE; no factory here can declare an array variable.
        dataField.setAttribute("IsArray", "FALSE");
        dataField.setAttribute("Name", name);
        Element dataType = createElement(document, "DataType");
        Element basicTypeElement = createElement(document, "BasicType");
        basicTypeElement.setAttribute("Type", basicType);
        dataType.appendChild(basicTypeElement);
        dataField.appendChild(dataType);

        Element extendedAttributes = createElement(document, "ExtendedAttributes");
        if (subtype != null) {
            addExtendedAttribute(document, extendedAttributes, "SUBTYPE", subtype);
        }
        // The pattern keeps whole seconds only, so any fraction of a second in the stored time is
        // dropped from the written value.
        addExtendedAttribute(document, extendedAttributes, "CREATION_DATE", formatDateTime(creationDate));
        addExtendedAttribute(document, extendedAttributes, "MODIFICATION_DATE", formatDateTime(modificationDate));
        dataField.appendChild(extendedAttributes);
        return dataField;
    }
}
