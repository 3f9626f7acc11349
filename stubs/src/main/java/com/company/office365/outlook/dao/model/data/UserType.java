// Stand-in for the Outlook module's user kinds: a group's owners and members.
package com.company.office365.outlook.dao.model.data;

public enum UserType {
    OWNER,
    MEMBER
}
