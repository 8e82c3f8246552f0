/* Stand-in for the maker's i18n library (not served by any registry): only the members this project calls. */
package com.torrotix.air.i18n;

/**
 * An unchecked exception whose message is built from a format string and its arguments.
 */
public class TranslatableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param format a {@link String#format(String, Object...)} pattern, e.g. using %s
     * @param args the values for the pattern
     */
    public TranslatableException(String format, Object... args) {
        super(String.format(format, args));
    }
}
