// Stand-in for the Outlook module's gate factory: the gates of users, messages, folders, other mailbox items and permissions.
package com.company.office365.outlook.gate;

import com.company.core.gate.GateFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.office365.outlook.gate.impl.FolderGateImpl;
import com.company.office365.outlook.gate.impl.ItemGateImpl;
import com.company.office365.outlook.gate.impl.MessageGateImpl;
import com.company.office365.outlook.gate.impl.OAuth2GateImpl;
import com.company.office365.outlook.gate.impl.UserGateImpl;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.User;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OutlookGateFactory extends GateFactory {

    public Office365Gate<User> getUserGate() {
        return (UserGateImpl) getInstance(UserGateImpl.class);
    }

    public Office365Gate<Message> getMessageGate() {
        return (MessageGateImpl) getInstance(MessageGateImpl.class);
    }

    public Office365Gate<Folder> getFolderGate() {
        return (FolderGateImpl) getInstance(FolderGateImpl.class);
    }

    /** Contacts, events and attachments, read as plain JSON. */
    public Office365Gate<ObjectNode> getItemGate() {
        return (ItemGateImpl) getInstance(ItemGateImpl.class);
    }

    public OAuth2Gate<TokenInfo> getOAuth2Gate() {
        return (OAuth2GateImpl) getInstance(OAuth2GateImpl.class);
    }
}
