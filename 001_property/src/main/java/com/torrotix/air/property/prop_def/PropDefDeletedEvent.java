package com.torrotix.air.property.prop_def;

import com.torrotix.air.services.event.Event;

/**
 * Sent when a PropDef is removed from a PropSheetDef.
 */
public class PropDefDeletedEvent implements Event {
    private final PropDef propDef;

    /**
     * The PropDef is kept as given for the event's life.
     */
    public PropDefDeletedEvent(PropDef propDef) {
        this.propDef = propDef;
    }

    public PropDef getPropDef() {
        return propDef;
    }
}
