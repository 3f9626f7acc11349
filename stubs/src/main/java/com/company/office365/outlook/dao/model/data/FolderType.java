// Stand-in for the Outlook module's folder kinds.
package com.company.office365.outlook.dao.model.data;

public enum FolderType {
    MAIL,
    CONTACT_GROUP
}
