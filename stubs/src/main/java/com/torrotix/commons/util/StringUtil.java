/* Stand-in for the maker's commons library (not served by any registry): only the members this project calls. */
package com.torrotix.commons.util;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true when the string is null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
