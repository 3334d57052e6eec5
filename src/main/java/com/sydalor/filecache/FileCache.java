/*
 * Wraps a FileCacheProperty, built from its defaults or from the given enable, TTL and write-back
 * values, and copies all three into CacheInfo. The scheduler test sees the defaults arrive as a
 * TTL of 86400 seconds.
 */
package com.sydalor.filecache;

import com.sydalor.proto.CacheInfo;

/**
 * A shard's file cache settings, handed to the worker as CacheInfo.
 */
public class FileCache {
    private final FileCacheProperty property;

    public FileCache() {
        this.property = new FileCacheProperty();
    }

    public FileCache(boolean enableCache, long ttlSec, boolean asyncWriteBack) {
        this.property = new FileCacheProperty(enableCache, ttlSec, asyncWriteBack);
    }

    public CacheInfo toProtobuf() {
        return CacheInfo.newBuilder()
                .setEnableCache(property.enableCache())
                .setTtlSeconds(property.ttlSec())
                .setAsyncWriteBack(property.asyncWriteBack())
                .build();
    }
}
