/*
 * Holds one S3 bucket's connection settings and credential and turns them into a FileStoreInfo of
 * type S3. Only the bucket takes part in key() and isValid(). Region, endpoint and path prefix
 * travel into the message as given, so two stores with the same bucket but different regions share
 * a key.
 */
package com.sydalor.filestore;

import com.sydalor.credential.AwsCredential;
import com.sydalor.proto.FileStoreInfo;
import com.sydalor.proto.FileStoreType;
import com.sydalor.proto.S3FileStoreInfo;

/**
 * An S3 bucket, keyed by the bucket name.
 */
public class S3FileStore implements FileStore {
    private final String bucket;
    private final String region;
    private final String endpoint;
    private final AwsCredential credential;
    private final String pathPrefix;

    public S3FileStore(String bucket, String region, String endpoint, AwsCredential credential, String pathPrefix) {
        this.bucket = bucket;
        this.region = region;
        this.endpoint = endpoint;
        this.credential = credential;
        this.pathPrefix = pathPrefix;
    }

    @Override
    public String key() {
        return bucket;
    }

    @Override
    public boolean isValid() {
        return !bucket.isEmpty();
    }

    @Override
    public FileStoreInfo toProtobuf() {
        // Every field must be non-null here: protobuf builder setters reject null strings, and
        // credential is dereferenced.
        S3FileStoreInfo s3fsInfo = S3FileStoreInfo.newBuilder()
                .setBucket(bucket)
                .setRegion(region)
                .setEndpoint(endpoint)
                .setCredential(credential.toProtobuf())
                .setPathPrefix(pathPrefix)
                .build();
        return FileStoreInfo.newBuilder().setFsType(FileStoreType.S3).setS3FsInfo(s3fsInfo).build();
    }
}
