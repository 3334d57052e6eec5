package com.sydalor.filestore;

import com.sydalor.proto.FileStoreInfo;

/**
 * A place files are kept, registered in its manager under key().
 */
public interface FileStore {
    String key();
    boolean isValid();
    FileStoreInfo toProtobuf();
}
