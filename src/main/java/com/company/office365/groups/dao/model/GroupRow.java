/*
 * Keeps a backed-up group in numbered column slots: each getter casts the value at its constant's
 * number, and each setter writes that slot. The constructor names the columns that hold the point
 * id, status, external id and checksum, so the base row can find them without knowing this class.
 */
package com.company.office365.groups.dao.model;

import com.company.product.row.AbstractRow;

/**
 * A group as backed up. groupTypes keeps Graph's list joined with commas, for example "Unified".
 */
public class GroupRow extends AbstractRow {

    private static final long serialVersionUID = 4103528907365108223L;

    /**
     * Each getter casts its slot, so a column stored with the wrong type fails only later, with
     * ClassCastException on read.
     */
    public static final int EXTERNAL_ID = 1, DISPLAY_NAME = 2, MAIL = 3, DESCRIPTION = 4, GROUP_TYPES = 5,
            MAIL_ENABLED = 6, SECURITY_ENABLED = 7, STATUS = 8, POINT_ID = 9, CHECKSUM = 10;

    public GroupRow() {
        super(11, POINT_ID, STATUS, EXTERNAL_ID, CHECKSUM);
    }

    @Override
    public String getVidPrefix() {
        // Must match the Office365Groups case of AbstractBrowseHandler.getDao, which maps vids
        // back to the group DAO.
        return "Office365Groups";
    }

    public String getDisplayName() {
        return (String) getColumnValue(DISPLAY_NAME);
    }

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME, displayName);
    }

    public String getMail() {
        return (String) getColumnValue(MAIL);
    }

    public void setMail(String mail) {
        setColumnValue(MAIL, mail);
    }

    public String getDescription() {
        return (String) getColumnValue(DESCRIPTION);
    }

    public void setDescription(String description) {
        setColumnValue(DESCRIPTION, description);
    }

    public String getGroupTypes() {
        return (String) getColumnValue(GROUP_TYPES);
    }

    public void setGroupTypes(String groupTypes) {
        setColumnValue(GROUP_TYPES, groupTypes);
    }

    /**
     * Boxed like the other flag, so an unset column reads back as null, not false.
     */
    public Boolean getMailEnabled() {
        return (Boolean) getColumnValue(MAIL_ENABLED);
    }

    public void setMailEnabled(Boolean mailEnabled) {
        setColumnValue(MAIL_ENABLED, mailEnabled);
    }

    public Boolean getSecurityEnabled() {
        return (Boolean) getColumnValue(SECURITY_ENABLED);
    }

    public void setSecurityEnabled(Boolean securityEnabled) {
        setColumnValue(SECURITY_ENABLED, securityEnabled);
    }
}
