/*
 * Exposes a Graph planner plan read-only; title stays null when the response omits it.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

/**
 * Planner plan of a group.
 */
public class Plan extends BaseResponse {

    private String title;

    public String getTitle() {
        return title;
    }
}
