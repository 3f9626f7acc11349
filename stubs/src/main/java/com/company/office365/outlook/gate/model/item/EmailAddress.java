// Stand-in for the Outlook module's Graph email address model.
package com.company.office365.outlook.gate.model.item;

import java.io.Serializable;

public class EmailAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private String address;
    private String name;

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
