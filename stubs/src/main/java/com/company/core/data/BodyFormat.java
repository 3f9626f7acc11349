// Stand-in for the host's request body formats: how a gate writes a criteria's body.
package com.company.core.data;

public enum BodyFormat {
    OBJECT
}
