/*
 * Holds one eagerly created registry instance; the static getFactory reads the factory from it
 * through the inherited getInstanceFactory, so callers need no instance. The private constructor
 * keeps this the only one.
 */
package com.torrotix.air.property.prop_sheet_group;

import com.torrotix.air.property.PropertyFactoryRegistry;

/**
 * Singleton holder for the PropSheetGroupFactory; getFactory() returns whatever factory the base
 * registry holds.
 */
public final class PropSheetGroupFactoryRegistry 
        extends PropertyFactoryRegistry<PropSheetGroupFactory> {
    private static PropSheetGroupFactoryRegistry instance 
            = new PropSheetGroupFactoryRegistry();
    
    public static PropSheetGroupFactoryRegistry getInstance() {
        return instance;
    }
    
    public static PropSheetGroupFactory getFactory() {
        return instance.getInstanceFactory();
    }
    
    private PropSheetGroupFactoryRegistry() {}
}
