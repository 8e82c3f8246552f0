/* Stand-in for the maker's services library (not served by any registry): only the members this project calls. */
package com.torrotix.air.services.event;

/**
 * Posts events to whoever listens.
 */
public interface EventSender {

    void sendEvent(Event event);
}
