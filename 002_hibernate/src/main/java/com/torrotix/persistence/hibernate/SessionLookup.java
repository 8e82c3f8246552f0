package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/**
 * Gives access to the current database session.
 * 
 */
public interface SessionLookup {
    /**
     * @return the current session.
     */
    Session getSession();
}
