package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;

/**
 * Planner bucket, a column of tasks within one plan.
 */
public class Bucket extends BaseResponse {

    private static final long serialVersionUID = 2093391542713655730L;

    private String name;
    private String planId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }

}
