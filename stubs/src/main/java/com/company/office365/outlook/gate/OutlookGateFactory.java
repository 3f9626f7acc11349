// Stand-in for the Outlook module's gate factory: the gates of users, messages, folders, other mailbox items and permissions.
package com.company.office365.outlook.gate;

import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.util.GraphTenant;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OutlookGateFactory extends GateFactory {

    public Office365Gate<User> getUserGate() {
        return (UserGate) getInstance(UserGate.class);
    }

    public Office365Gate<Message> getMessageGate() {
        return (MessageGate) getInstance(MessageGate.class);
    }

    public Office365Gate<Folder> getFolderGate() {
        return (FolderGate) getInstance(FolderGate.class);
    }

    // Contacts, events and attachments, read as plain JSON.
    public Office365Gate<ObjectNode> getItemGate() {
        return (ItemGate) getInstance(ItemGate.class);
    }

    public OAuth2Gate<TokenInfo> getOAuth2Gate() {
        return (PermissionGate) getInstance(PermissionGate.class);
    }

    // One class per gate, as the factory keeps one instance per class.
    static class UserGate extends AbstractOffice365Gate<User> {
        public UserGate(SessionFactory<?, ?> sessionFactory) { super(sessionFactory); }
    }

    static class MessageGate extends AbstractOffice365Gate<Message> {
        public MessageGate(SessionFactory<?, ?> sessionFactory) { super(sessionFactory); }
    }

    static class FolderGate extends AbstractOffice365Gate<Folder> {
        public FolderGate(SessionFactory<?, ?> sessionFactory) { super(sessionFactory); }
    }

    static class ItemGate extends AbstractOffice365Gate<ObjectNode> {
        public ItemGate(SessionFactory<?, ?> sessionFactory) { super(sessionFactory); }
    }

    static class PermissionGate implements OAuth2Gate<TokenInfo> {
        private final SessionFactory<?, ?> sessionFactory;

        public PermissionGate(SessionFactory<?, ?> sessionFactory) { this.sessionFactory = sessionFactory; }

        @Override
        public boolean hasPermission(String... scopes) {
            boolean granted = GraphTenant.hasScopes(scopes);
            if (!granted) {
                sessionFactory.warn("Permission not granted: {}", String.join(", ", scopes));
            }
            return granted;
        }
    }
}
