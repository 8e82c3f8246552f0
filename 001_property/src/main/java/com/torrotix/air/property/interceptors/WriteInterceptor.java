/*
 * Callback run on an object when it is written.
 */
package com.torrotix.air.property.interceptors;

public interface WriteInterceptor<T> {
    public void interceptWrite(T obj);
}
