/* Stand-in for the maker's versioned store library (not served by any registry): only the members this project calls. */
package com.torrotix.air.vc;

/**
 * An object that can be kept in the versioned {@link Repository}.
 */
public interface Persistent {

    PersistenceData getPersistenceData();
}
