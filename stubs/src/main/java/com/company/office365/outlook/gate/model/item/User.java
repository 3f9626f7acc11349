// Stand-in for the Outlook module's Graph user model: a mailbox owner, group owner or member.
package com.company.office365.outlook.gate.model.item;

public class User extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private String mail;
    private String userPrincipalName;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getMail() { return mail; }
    public void setMail(String mail) { this.mail = mail; }
    public String getUserPrincipalName() { return userPrincipalName; }
    public void setUserPrincipalName(String userPrincipalName) { this.userPrincipalName = userPrincipalName; }
}
