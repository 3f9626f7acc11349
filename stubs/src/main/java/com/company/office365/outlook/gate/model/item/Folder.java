// Stand-in for the Outlook module's Graph mail folder model.
package com.company.office365.outlook.gate.model.item;

public class Folder extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private String wellKnownName;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getWellKnownName() { return wellKnownName; }
    public void setWellKnownName(String wellKnownName) { this.wellKnownName = wellKnownName; }
}
