/* Stand-in for the maker's services library (not served by any registry): only the members this project calls. */
package com.torrotix.air.services.event;

/**
 * Marker for anything that can be posted through an {@link EventSender}.
 */
public interface Event {
}
