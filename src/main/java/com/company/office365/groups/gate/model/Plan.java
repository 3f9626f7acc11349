package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;

/**
 * Planner plan of a group.
 */
public class Plan extends BaseResponse {

    private static final long serialVersionUID = -5484001634785527291L;

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }

}
