// Stand-in for the OneDrive module's Graph drive model.
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;

public class Drive extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String name;
    private String driveType;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDriveType() { return driveType; }
    public void setDriveType(String driveType) { this.driveType = driveType; }
}
