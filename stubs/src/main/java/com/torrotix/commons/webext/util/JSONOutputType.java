/* Stand-in for the maker's web library (not served by any registry): only the members this project calls. */
package com.torrotix.commons.webext.util;

/**
 * How much of an object {@link AbstractResource#toJSON(Object, JSONOutputType)} writes.
 */
public enum JSONOutputType {
    BASIC, ALL, EXPORT
}
