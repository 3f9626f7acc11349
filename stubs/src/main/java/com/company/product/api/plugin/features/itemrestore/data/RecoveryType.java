// Stand-in for the host's item recovery setting: export to files, or recovery into a mailbox and drive.
package com.company.product.api.plugin.features.itemrestore.data;

public enum RecoveryType {
    EXPORT, ORIGINAL_LOCATION, DIFFERENT_LOCATION
}
