/* Stand-in for the maker's web library (not served by any registry): only the members this project calls. */
package com.torrotix.commons.webext.exception;

/**
 * A checked exception whose message is meant for the user.
 */
public class UIException extends Exception {

    private static final long serialVersionUID = 1L;
}
