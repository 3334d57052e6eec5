/*
 * Builds object-storage location strings for a whole service or one shard.
 */
package com.sydalor.storage;

public interface ObjectStorageManager {
    String getShardStorageUri(String serviceId, long groupId, long shardId);
    String getStorageUri(String serviceId);
}
