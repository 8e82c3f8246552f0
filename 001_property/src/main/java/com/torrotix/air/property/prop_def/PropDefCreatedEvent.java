package com.torrotix.air.property.prop_def;

import com.torrotix.air.services.event.Event;

/**
 * Sent when a PropDef is added to a PropSheetDef.
 */
public class PropDefCreatedEvent implements Event {
    private final PropDef propDef;

    /**
     * The PropDef is kept as given for the event's life.
     */
    public PropDefCreatedEvent(PropDef propDef) {
        this.propDef = propDef;
    }

    public PropDef getPropDef() {
        return propDef;
    }
}
