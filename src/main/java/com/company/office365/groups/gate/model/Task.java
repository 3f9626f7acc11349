package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;

/**
 * Planner task. It belongs to one plan and, when sorted into one, to a bucket of that plan.
 */
public class Task extends BaseResponse {

    private static final long serialVersionUID = 8850624013290718343L;

    private String title;
    private String planId;
    private String bucketId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }

}
