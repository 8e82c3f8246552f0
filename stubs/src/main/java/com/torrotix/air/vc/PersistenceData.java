/* Stand-in for the maker's versioned store library (not served by any registry): only the members this project calls. */
package com.torrotix.air.vc;

/**
 * The store's bookkeeping for one {@link Persistent} object. Versions are numbered from 1; 0 means
 * none yet.
 */
public class PersistenceData {

    private final Persistent owner;
    private String path;
    private boolean dirty;
    private boolean deleted;
    private int relativeVersion;
    private int versionCount;
    private long commit;

    public PersistenceData(Persistent owner, boolean dirty) {
        this.owner = owner;
        this.dirty = dirty;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Also marks the object dirty, so the next commit records the change.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
        this.dirty = true;
    }

    public int getRelativeVersion() {
        return relativeVersion;
    }

    public void setRelativeVersion(int relativeVersion) {
        this.relativeVersion = relativeVersion;
    }

    public int getVersionCount() {
        return versionCount;
    }

    public void setVersionCount(int versionCount) {
        this.versionCount = versionCount;
    }

    public long getCommit() {
        return commit;
    }

    public void setCommit(long commit) {
        this.commit = commit;
    }
}
