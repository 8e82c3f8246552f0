/* Stand-in for the maker's commons library (not served by any registry): only the members this project calls. */
package com.torrotix.commons.util;

import java.io.Reader;
import java.io.StringReader;

/**
 * I/O helpers.
 */
public class IO {

    private IO() {
    }

    /**
     * @return a reader over the given text
     */
    public static Reader reader(String text) {
        return new StringReader(text);
    }
}
