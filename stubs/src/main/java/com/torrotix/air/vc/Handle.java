/* Stand-in for the maker's versioned store library (not served by any registry): only the members this project calls. */
package com.torrotix.air.vc;

import java.util.Objects;

/**
 * Names one version of a path in the store; version -1 means the latest. The text form is
 * "path@version".
 */
public class Handle {

    private final String path;
    private final int version;

    public Handle(String path, int version) {
        this.path = path;
        this.version = version;
    }

    /**
     * Parses the text form, splitting at the last '@'. Text without '@' or with a non-integer
     * suffix is taken whole as the path of the latest version.
     */
    public Handle(String text) {
        int at = text.lastIndexOf('@');
        String parsedPath = text;
        int parsedVersion = -1;
        if (at >= 0) {
            try {
                parsedVersion = Integer.parseInt(text.substring(at + 1));
                parsedPath = text.substring(0, at);
            }
            catch (NumberFormatException e) {
                parsedVersion = -1;
            }
        }
        this.path = parsedPath;
        this.version = parsedVersion;
    }

    /**
     * A handle to the latest version of the object's path.
     */
    public Handle(Persistent persistent) {
        this(persistent.getPersistenceData().getPath(), -1);
    }

    public String getPath() {
        return path;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Handle)) {
            return false;
        }
        Handle handle = (Handle) other;
        return version == handle.version && Objects.equals(path, handle.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, version);
    }

    @Override
    public String toString() {
        return path + "@" + version;
    }
}
