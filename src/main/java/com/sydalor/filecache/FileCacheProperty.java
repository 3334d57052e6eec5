/*
 * Holds three cache settings, either defaulted or given at construction, and exposes them through
 * read-only accessors with no setters.
 */
package com.sydalor.filecache;

class FileCacheProperty {
    private boolean enableCache;
    private long ttlSec;
    private boolean asyncWriteBack;

    public FileCacheProperty() {
        enableCache = true;
        // The product evaluates to 86400 seconds.
        ttlSec = 24 * 60 * 60; // default to 1 day
        asyncWriteBack = false;
    }

    /**
     * Values are stored unchecked, so a zero or negative ttlSec is kept as given.
     */
    public FileCacheProperty(boolean enableCache, long ttlSec, boolean asyncWriteBack) {
        this.enableCache = enableCache;
        this.ttlSec = ttlSec;
        this.asyncWriteBack = asyncWriteBack;
    }

    public boolean enableCache() {
        return enableCache;
    }

    public long ttlSec() {
        return ttlSec;
    }

    public boolean asyncWriteBack() {
        return asyncWriteBack;
    }
}
