/*
 * Holds one static PropSheetDefFactoryRegistry, which the private constructor keeps unique.
 * getFactory forwards to the inherited getInstanceFactory on that instance.
 */
package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.PropertyFactoryRegistry;

public final class PropSheetDefFactoryRegistry 
        extends PropertyFactoryRegistry<PropSheetDefFactory> {
    private static PropSheetDefFactoryRegistry instance 
            = new PropSheetDefFactoryRegistry();
    
    public static PropSheetDefFactoryRegistry getInstance() {
        return instance;
    }
    
    public static PropSheetDefFactory getFactory() {
        return instance.getInstanceFactory();
    }
    
    private PropSheetDefFactoryRegistry() {}
}
