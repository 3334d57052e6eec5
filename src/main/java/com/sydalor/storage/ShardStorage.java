/*
 * Holds one shard's object-storage connection details and cache settings, and converts them to and
 * from the ShardStorageInfo protobuf message. One constructor builds the connection from a URI
 * plus the region, endpoint and credentials in Config. The other takes a ready ObjectStorageInfo.
 * Both replace a null cache info with an empty default message, so getCacheInfo never returns
 * null.
 */
package com.sydalor.storage;

import com.sydalor.proto.CacheInfo;
import com.sydalor.proto.ObjectStorageInfo;
import com.sydalor.proto.ShardStorageInfo;
import com.sydalor.util.Config;

public class ShardStorage {
    private ObjectStorageInfo objectStorageInfo;
    private CacheInfo cacheInfo;

    public String getObjectUri() {
        return objectStorageInfo.getObjectUri();
    }

    public CacheInfo getCacheInfo() {
        return cacheInfo;
    }

    public ShardStorage(String objectUri, CacheInfo cacheInfo) {
        // Checked only when assertions are enabled.
        assert !objectUri.isEmpty();
        this.objectStorageInfo = ObjectStorageInfo.newBuilder()
                .setObjectUri(objectUri)
                .setRegion(Config.S3_REGION)
                .setEndpoint(Config.S3_ENDPOINT)
                .setAccessKey(Config.S3_AK)
                .setAccessKeySecret(Config.S3_SK)
                .build();
        if (cacheInfo == null) {
            this.cacheInfo = CacheInfo.newBuilder().build();
        } else {
            this.cacheInfo = cacheInfo;
        }
    }

    public ShardStorage(ObjectStorageInfo objectStorageInfo, CacheInfo cacheInfo) {
        assert objectStorageInfo != null;
        this.objectStorageInfo = objectStorageInfo;
        if (cacheInfo == null) {
            this.cacheInfo = CacheInfo.newBuilder().build();
        } else {
            this.cacheInfo = cacheInfo;
        }
    }

    public ShardStorageInfo toProtobuf() {
        ShardStorageInfo.Builder builder = ShardStorageInfo.newBuilder();
        builder.setObjectStorageInfo(objectStorageInfo);
        builder.setCacheInfo(cacheInfo);
        return builder.build();
    }

    public static ShardStorage fromProtobuf(ShardStorageInfo shardStorageInfo) {
        ObjectStorageInfo objectStorageInfo = shardStorageInfo.getObjectStorageInfo();
        // An empty URI means the message carries no shard storage, so callers get null instead of
        // an object with no location.
        if (objectStorageInfo.getObjectUri().isEmpty()) {
            return null;
        }
        CacheInfo cacheInfo = shardStorageInfo.getCacheInfo();
        return new ShardStorage(objectStorageInfo, cacheInfo);
    }
}
