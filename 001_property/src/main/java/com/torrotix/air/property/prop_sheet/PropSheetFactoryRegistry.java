package com.torrotix.air.property.prop_sheet;

import com.torrotix.air.property.PropertyFactoryRegistry;

/**
 * Singleton holder for the PropSheetFactory; getFactory() returns whatever factory the base
 * registry holds.
 */
public final class PropSheetFactoryRegistry 
        extends PropertyFactoryRegistry<PropSheetFactory> {
    /**
     * Built eagerly when the class loads. The private constructor keeps it the only instance.
     */
    private static PropSheetFactoryRegistry instance 
            = new PropSheetFactoryRegistry();
    
    public static PropSheetFactoryRegistry getInstance() {
        return instance;
    }
    
    public static PropSheetFactory getFactory() {
        return instance.getInstanceFactory();
    }
    
    private PropSheetFactoryRegistry() {}
}
