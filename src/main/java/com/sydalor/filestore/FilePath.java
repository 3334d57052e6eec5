/*
 * Pairs a file store with a full path string; the message nests the store's own FileStoreInfo, so
 * every path carries the store's details.
 */
package com.sydalor.filestore;

import com.sydalor.proto.FilePathInfo;

/**
 * A full path inside a file store.
 */
public class FilePath {
    private final FileStore fs;
    private final String fullPath;

    public FilePath(FileStore fs, String fullPath) {
        this.fs = fs;
        this.fullPath = fullPath;
    }

    public FilePathInfo toProtobuf() {
        return FilePathInfo.newBuilder().setFsInfo(fs.toProtobuf()).setFullPath(fullPath).build();
    }
}
