// Stand-in for the OneDrive module's drive row.
package com.company.office365.onedrive.dao.model;

import com.company.product.row.AbstractRow;

public class DriveRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, NAME = 2, TYPE = 3, RELATIONSHIP = 4, POINT_ID = 5, STATUS = 6;

    public DriveRow() {
        super(7, POINT_ID, STATUS, EXTERNAL_ID, -1);
    }

    @Override public String getVidPrefix() { return "Office365Drives"; }

    public String getName() { return (String) getColumnValue(NAME); }
    public void setName(String name) { setColumnValue(NAME, name); }
    public String getType() { return (String) getColumnValue(TYPE); }
    public void setType(String type) { setColumnValue(TYPE, type); }
    public DriveRelationship getRelationship() { return (DriveRelationship) getColumnValue(RELATIONSHIP); }
    public void setRelationship(DriveRelationship relationship) { setColumnValue(RELATIONSHIP, relationship); }
}
