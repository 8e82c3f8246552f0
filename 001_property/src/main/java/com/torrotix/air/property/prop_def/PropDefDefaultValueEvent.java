package com.torrotix.air.property.prop_def;

import com.torrotix.air.services.event.Event;

/**
 * Sent when the default value of a PropDef is set; both values are plain text.
 */
public class PropDefDefaultValueEvent implements Event {
    private final PropDef propDef;
    private final String oldValue;
    private final String newValue;

    /**
     * The values are stored as given; nothing here checks that they differ or are non-null.
     */
    public PropDefDefaultValueEvent(PropDef propDef, String oldValue, String newValue) {
        this.propDef = propDef;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public PropDef getPropDef() {
        return propDef;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
