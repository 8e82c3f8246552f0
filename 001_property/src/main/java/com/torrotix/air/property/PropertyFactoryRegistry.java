/*
 * Holds one factory of type T per registry. getInstanceFactory throws a RuntimeException before
 * setFactory is called or after clearFactory.
 */
package com.torrotix.air.property;

public abstract class PropertyFactoryRegistry<T> {
    
    private T factory = null;
    
    public T getInstanceFactory() {
        if (factory == null) {
            throw new RuntimeException("No factory has been set for " + this);
        }
        
        return factory;
    }
    
    public void setFactory(T factory) {
        this.factory = factory;
    }
    
    public void clearFactory() {
        this.factory = null;
    }
}
