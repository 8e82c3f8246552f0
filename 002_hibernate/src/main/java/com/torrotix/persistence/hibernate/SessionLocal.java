package com.torrotix.persistence.hibernate;

import java.util.Map;

/**
 * Per-session storage of a value.
 * A value lasts as long as the {@link TxManager} session it was set in.
 * 
 * @param <T> the value type.
 */
public class SessionLocal<T> {
    /**
     * Transaction manager whose sessions hold the values.
     */
    private final TxManager txManager;
    
    /**
     * Constructor.
     * @param txManager the transaction manager whose sessions hold the values.
     */
    public SessionLocal(TxManager txManager) {
        this.txManager = txManager;
    }
    
    /**
     * @return the value set in the open session, or null if no session is 
     * open or no value was set in it.
     */
    @SuppressWarnings("unchecked")
    public T get() {
        TxManager.TxState ts = txManager.getTxState();
        
        // Outside a session, get() answers null, while set() throws.
        if (!ts.isSessionLocalStorageActive()) {
            return null;
        }
        
        // A missing map reads as no value for any key.
        Map<SessionLocal<?>, Object> map = ts.getSessionLocalMap();
        
        // This instance is the key, compared by identity, so every SessionLocal keeps its own
        // value in each session.
        return (map == null) ? null : (T) map.get(this);
    }
    
    /**
     * Sets the value for the open session.
     * @param value the value.
     * @throws IllegalStateException if no session is open.
     */
    public void set(T value) {
        TxManager.TxState ts = txManager.getTxState();
        
        if (!ts.isSessionLocalStorageActive()) {
            throw new IllegalStateException("No session is open to hold the value");
        }
        
        ts.initSessionLocalMap().put(this, value);
    }
}
