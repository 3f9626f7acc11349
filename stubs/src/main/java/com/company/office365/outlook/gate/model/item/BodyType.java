// Stand-in for the Outlook module's Graph body type, written in Graph's lower case.
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum BodyType {
    @JsonProperty("text") TEXT,
    @JsonProperty("html") HTML
}
