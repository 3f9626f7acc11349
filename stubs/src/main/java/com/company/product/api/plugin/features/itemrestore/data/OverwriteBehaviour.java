// Stand-in for the host's item recovery setting: what to do with an item that already exists in the target.
package com.company.product.api.plugin.features.itemrestore.data;

public enum OverwriteBehaviour {
    SKIP, OVERWRITE, RENAME
}
