/*
 * Contract for a per-type registry of stores keyed by FileStore.key(). The tests show add
 * rejecting invalid or duplicate stores, and remove, update and alloc raising NOT_EXIST when
 * nothing matches.
 */
package com.sydalor.filestore;

import com.sydalor.exception.StarException;
import com.sydalor.proto.FileStoreInfo;

import java.util.List;

public interface FileStoreMgr {
    void loadFileStoreFromConfig();
    FileStore newFsFromProtobuf(FileStoreInfo fsInfo);
    FileStore getFileStore(String fsKey);
    FileStore allocFileStore() throws StarException;
    void addFileStore(FileStore fs) throws StarException;
    void removeFileStore(String fsKey) throws StarException;
    void updateFileStore(FileStore fs) throws StarException;
    List<FileStore> listFileStore() throws StarException;
}
