/*
 * Hands out the one shared registry, created when this class loads.
 */
package com.torrotix.air.property.interceptors;

public class InterceptorRegistryLookup {
    private static final InterceptorRegistry registry = new InterceptorRegistryImpl(); 
    
    public static InterceptorRegistry getInterceptorRegistry() {
        return registry;
    }
}
