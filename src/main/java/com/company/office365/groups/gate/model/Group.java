/*
 * Exposes one Graph group read-only, with no setters. The boxed flags and the list stay null when
 * the response omits them, so callers must check them before unboxing or iterating.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import java.util.List;

/**
 * Graph group; Jackson fills the fields. groupTypes holds "Unified" for a Microsoft 365 group.
 */
public class Group extends BaseResponse {

    private String displayName;
    private String mail;
    private String description;
    /**
     * The raw Graph list; GroupRow stores it joined with commas.
     */
    private List<String> groupTypes;
    private Boolean mailEnabled;
    private Boolean securityEnabled;

    public String getDisplayName() {
        return displayName;
    }

    public String getMail() {
        return mail;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getGroupTypes() {
        return groupTypes;
    }

    public Boolean getMailEnabled() {
        return mailEnabled;
    }

    public Boolean getSecurityEnabled() {
        return securityEnabled;
    }
}
