package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

/**
 * Planner task of a group's plan.
 */
public class Task extends BaseResponse {

    private String title;

    public String getTitle() {
        return title;
    }
}
