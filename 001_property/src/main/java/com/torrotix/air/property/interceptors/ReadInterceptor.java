/*
 * Callback run on an object when it is read.
 */
package com.torrotix.air.property.interceptors;

public interface ReadInterceptor<T> {
    public void interceptRead(T obj);
}
