package com.torrotix.persistence;

import java.util.UUID;

/**
 * Generator of entity ids.
 * 
 */
public final class IDGenerator {
    /**
     * Constructor. Not instantiable.
     */
    private IDGenerator() {
        // nothing
    }
    
    /**
     * Creates a new id.
     * @return a new random UUID.
     */
    public static UUID createID() {
        // A random version 4 UUID; no sequence or database is consulted.
        return UUID.randomUUID();
    }
}
