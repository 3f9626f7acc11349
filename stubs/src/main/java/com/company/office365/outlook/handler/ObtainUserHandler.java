// Stand-in for the Outlook module's user lookup: reads a user through Graph into a new (unsaved) UserRow.
package com.company.office365.outlook.handler;

import com.company.core.dao.model.data.Status;
import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.util.Office365Util;

public class ObtainUserHandler extends Handler<UserRow, OutlookSessionFactory<?, ?>> {

    private final String id;

    public ObtainUserHandler(String id) {
        this.id = id;
    }

    @Override
    protected UserRow handle() {
        User user = getSessionFactory().getGateFactory().getUserGate().get(Office365Util.createCriteriaV1(String.join("/", "users", id)));
        UserRow userRow = new UserRow();
        userRow.generateId(getSessionFactory());
        userRow.setExternalId(user.getId());
        userRow.setDisplayName(user.getDisplayName());
        // Graph leaves mail empty for some accounts; the principal name is their address then.
        userRow.setMail(user.getMail() != null ? user.getMail() : user.getUserPrincipalName());
        userRow.setStatus(Status.ACTIVE);
        return userRow;
    }
}
