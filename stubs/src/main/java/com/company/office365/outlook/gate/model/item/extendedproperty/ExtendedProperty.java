// Stand-in for the Outlook module's Graph single-value extended property: a MAPI property id and its value.
package com.company.office365.outlook.gate.model.item.extendedproperty;

import java.io.Serializable;

public class ExtendedProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String value;

    public ExtendedProperty() {
    }

    // Graph takes every value as a string; a Joda DateTime prints as ISO 8601.
    public ExtendedProperty(String id, Object value) {
        this.id = id;
        this.value = value == null ? null : value.toString();
    }

    public String getId() { return id; }
    public String getValue() { return value; }
}
