/*
 * Represents an HDFS cluster by its URL alone, which serves as registry key and is the only field
 * in its message.
 */
package com.sydalor.filestore;

import com.sydalor.proto.FileStoreInfo;
import com.sydalor.proto.FileStoreType;
import com.sydalor.proto.HDFSFileStoreInfo;

/**
 * An HDFS cluster, keyed by its URL.
 */
public class HDFSFileStore implements FileStore {
    private final String url;

    public HDFSFileStore(String url) {
        this.url = url;
    }

    @Override
    public String key() {
        return url;
    }

    @Override
    public boolean isValid() {
        // An empty URL is invalid, and the HDFS manager test expects adding such a store to fail
        // with INVALID_ARGUMENT.
        return !url.isEmpty();
    }

    @Override
    public FileStoreInfo toProtobuf() {
        return FileStoreInfo.newBuilder()
                .setFsType(FileStoreType.HDFS)
                .setHdfsFsInfo(HDFSFileStoreInfo.newBuilder().setUrl(url))
                .build();
    }
}
