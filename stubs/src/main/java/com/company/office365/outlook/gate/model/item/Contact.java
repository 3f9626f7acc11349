// Stand-in for the Outlook module's Graph recipient model: a sender or recipient and its address.
package com.company.office365.outlook.gate.model.item;

import java.io.Serializable;

public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private EmailAddress emailAddress;

    public EmailAddress getEmailAddress() { return emailAddress; }
    public void setEmailAddress(EmailAddress emailAddress) { this.emailAddress = emailAddress; }
}
