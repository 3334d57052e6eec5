/*
 * Keeps one file store manager per storage type (S3 and HDFS) and has each load its configured
 * store as soon as the holder is built. Lookups route first by type, then by store key.
 */
package com.sydalor.filestore;

import com.sydalor.proto.FileStoreType;

import java.util.HashMap;
import java.util.Map;

public class FileStoreMgrs {
    private Map<FileStoreType, FileStoreMgr> fsMgrs;
    public FileStoreMgrs() {
        fsMgrs = new HashMap<>();
        fsMgrs.put(FileStoreType.S3, new S3FileStoreMgr());
        // more storage type to be added
        fsMgrs.put(FileStoreType.HDFS, new HDFSFileStoreMgr());

        fsMgrs.forEach((key, fsMgr) -> fsMgr.loadFileStoreFromConfig());
    }

    public FileStoreMgr getFileStoreMgr(FileStoreType fsType) {
        return fsMgrs.get(fsType);
    }

    public FileStore getFileStore(FileStoreType fsType, String fsKey) {
        FileStoreMgr fsMgr = getFileStoreMgr(fsType);
        // The assert runs only when assertions are enabled; otherwise an unregistered type makes
        // the next line throw NullPointerException.
        assert (fsMgr != null);
        return fsMgr.getFileStore(fsKey);
    }
}
