package com.sydalor.storage;

public class S3ObjectStorageManager implements ObjectStorageManager {

    private String bucket;

    public S3ObjectStorageManager(String bucket) {
        this.bucket = bucket;
    }

    @Override
    public String getShardStorageUri(String serviceId, long groupId, long shardId) {
        return String.format("s3://%s/%s/%d/%d/", bucket, serviceId, groupId, shardId);
    }

    @Override
    public String getStorageUri(String serviceId) {
        return String.format("s3://%s/%s/", bucket, serviceId);
    }
}
