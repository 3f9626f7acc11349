package com.company.office365.groups.gate;

import com.company.office365.groups.gate.model.Bucket;
import com.company.office365.outlook.gate.Office365Gate;

public interface BucketGate extends Office365Gate<Bucket> {
    /**
     * Path segment of a plan's buckets, e.g. planner/plans/{id}/buckets.
     */
    String BUCKET_PATH = "buckets";
}
