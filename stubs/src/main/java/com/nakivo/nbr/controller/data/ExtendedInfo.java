// Stand-in for the host's warning details: where and on what an item failed; its text goes into the status warning.
package com.nakivo.nbr.controller.data;

import com.company.product.util.ReflectionUtils;

import org.joda.time.DateTime;

/**
 * Chainable setters record failure details; toString lists every field by reflection, unset ones
 * included as <null>.
 */
public class ExtendedInfo {

    private String location, internalId, sourceObject, systemErrorCode, errorDescription;
    private DateTime dateTime;

    public ExtendedInfo setLocation(String location) { this.location = location; return this; }
    public ExtendedInfo setInternalId(String internalId) { this.internalId = internalId; return this; }
    public ExtendedInfo setDateTime(DateTime dateTime) { this.dateTime = dateTime; return this; }
    public ExtendedInfo setSourceObject(String sourceObject) { this.sourceObject = sourceObject; return this; }
    public ExtendedInfo setSystemErrorCode(String systemErrorCode) { this.systemErrorCode = systemErrorCode; return this; }
    public ExtendedInfo setErrorDescription(String errorDescription) { this.errorDescription = errorDescription; return this; }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
