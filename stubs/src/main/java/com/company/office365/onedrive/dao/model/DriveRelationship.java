// Stand-in for the OneDrive module's drive owner kinds.
package com.company.office365.onedrive.dao.model;

public enum DriveRelationship {
    USER,
    GROUP
}
