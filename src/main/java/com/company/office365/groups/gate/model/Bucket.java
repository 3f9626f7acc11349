package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

/**
 * Planner bucket, a column of tasks within one plan.
 */
public class Bucket extends BaseResponse {

    private String name;

    public String getName() {
        return name;
    }
}
