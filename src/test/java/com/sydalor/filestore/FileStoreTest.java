/*
 * Exercises FileStoreMgrs through Config and the S3 and HDFS managers directly. Config is static
 * and shared, so each test sets the fields it needs and resetConfig clears them afterwards. Tests
 * that build FileStoreMgrs depend on that reset, since the managers read Config at construction.
 * The direct manager tests walk through add, duplicate add, get, alloc, update, list, a protobuf
 * round trip and remove, checking each failure by its ExceptionCode.
 */
package com.sydalor.filestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalor.credential.AwsCredential;
import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.InvalidArgumentStarException;
import com.sydalor.exception.StarException;
import com.sydalor.proto.FileStoreType;
import com.sydalor.util.Config;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FileStoreTest {
    @AfterEach
    void resetConfig() {
        // Only the fields these tests change are reset; S3_SK and S3_ENDPOINT are never set here.
        Config.S3_BUCKET = "";
        Config.S3_REGION = "";
        Config.S3_PATH_PREFIX = "";
        Config.S3_AK = "";
        Config.HDFS_URL = "";
    }

    private static void assertCode(ExceptionCode code, Runnable call) {
        // Accepts any StarException subclass and checks only the code, so NotExistStarException
        // passes for NOT_EXIST just as a plain StarException would.
        assertEquals(code, assertThrows(StarException.class, call::run).getExceptionCode());
    }

    @Test
    void loadsStoresFromConfig() {
        Config.S3_BUCKET = "bucket";
        Config.S3_REGION = "region";
        Config.S3_PATH_PREFIX = "prefix";
        Config.S3_AK = "ak";
        Config.HDFS_URL = "hdfs://nn:9000";
        FileStoreMgrs mgrs = new FileStoreMgrs();

        FileStore s3fs = mgrs.getFileStore(FileStoreType.S3, "bucket");
        assertEquals("prefix", s3fs.toProtobuf().getS3FsInfo().getPathPrefix());
        assertEquals("ak", s3fs.toProtobuf().getS3FsInfo().getCredential().getAccessKey());
        // HDFS stores are found by URL, the key that HDFSFileStore.key() returns.
        assertEquals("hdfs://nn:9000", mgrs.getFileStore(FileStoreType.HDFS, "hdfs://nn:9000").key());

        // loading again updates the store already registered under the bucket
        Config.S3_REGION = "other";
        mgrs.getFileStoreMgr(FileStoreType.S3).loadFileStoreFromConfig();
        // The lookup still uses the bucket name, because the region is not part of the key.
        assertEquals("other", mgrs.getFileStore(FileStoreType.S3, "bucket").toProtobuf().getS3FsInfo().getRegion());
    }

    @Test
    void skipsEmptyAndRejectsBucketWithSlash() {
        FileStoreMgrs mgrs = new FileStoreMgrs();
        // With Config left empty no store is loaded, so neither manager has anything to allocate,
        // and both raise NOT_EXIST.
        assertCode(ExceptionCode.NOT_EXIST, () -> mgrs.getFileStoreMgr(FileStoreType.S3).allocFileStore());
        assertCode(ExceptionCode.NOT_EXIST, () -> mgrs.getFileStoreMgr(FileStoreType.HDFS).allocFileStore());

        Config.S3_BUCKET = "bucket/dir";
        // A bucket containing a slash makes the FileStoreMgrs constructor itself throw, so bad
        // Config fails at construction rather than at lookup.
        assertThrows(InvalidArgumentStarException.class, FileStoreMgrs::new);
    }

    @Test
    void managesS3Stores() {
        S3FileStoreMgr mgr = new S3FileStoreMgr();
        AwsCredential credential = new AwsCredential("ak", "sk");
        // An empty bucket fails S3FileStore.isValid(), which the manager reports as
        // INVALID_ARGUMENT.
        assertCode(ExceptionCode.INVALID_ARGUMENT, () -> mgr.addFileStore(new S3FileStore("", "r", "e", credential, "")));

        S3FileStore store = new S3FileStore("b", "r", "e", credential, "p");
        mgr.addFileStore(store);
        // The same bucket key is already registered, so a second add of it is refused.
        assertCode(ExceptionCode.ALREADY_EXIST, () -> mgr.addFileStore(store));
        assertEquals(store, mgr.getFileStore("b"));
        // With a single store registered, alloc returns that store.
        assertEquals(store, mgr.allocFileStore());

        S3FileStore updated = new S3FileStore("b", "r2", "e", credential, "p");
        // update matches on key "b", so the new region replaces the stored object and list returns
        // only the updated store.
        mgr.updateFileStore(updated);
        assertEquals(List.of(updated), mgr.listFileStore());

        FileStore copy = mgr.newFsFromProtobuf(updated.toProtobuf());
        // The stores are compared as messages because S3FileStore does not override equals; the
        // round trip must keep every field, credential included.
        assertEquals(updated.toProtobuf(), copy.toProtobuf());
        mgr.removeFileStore("b");
        assertNull(mgr.getFileStore("b"));
        assertCode(ExceptionCode.NOT_EXIST, () -> mgr.removeFileStore("b"));
        // After removal, update of the same key and alloc on the now-empty manager both report
        // NOT_EXIST.
        assertCode(ExceptionCode.NOT_EXIST, () -> mgr.updateFileStore(copy));
        assertCode(ExceptionCode.NOT_EXIST, mgr::allocFileStore);
    }

    @Test
    void managesHdfsStores() {
        HDFSFileStoreMgr mgr = new HDFSFileStoreMgr();
        // An empty URL fails HDFSFileStore.isValid().
        assertCode(ExceptionCode.INVALID_ARGUMENT, () -> mgr.addFileStore(new HDFSFileStore("")));

        HDFSFileStore store = new HDFSFileStore("hdfs://a");
        mgr.addFileStore(store);
        // A different object with the same URL still counts as a duplicate, because the manager
        // compares keys.
        assertCode(ExceptionCode.ALREADY_EXIST, () -> mgr.addFileStore(new HDFSFileStore("hdfs://a")));
        assertEquals(store, mgr.allocFileStore());

        FileStore copy = mgr.newFsFromProtobuf(store.toProtobuf());
        // The round-tripped copy replaces the original under the same URL, so list returns the
        // copy.
        mgr.updateFileStore(copy);
        assertEquals(List.of(copy), mgr.listFileStore());
        mgr.removeFileStore("hdfs://a");
        // Listing an empty manager gives an empty list instead of throwing.
        assertEquals(List.of(), mgr.listFileStore());
        assertCode(ExceptionCode.NOT_EXIST, () -> mgr.removeFileStore("hdfs://a"));
        assertCode(ExceptionCode.NOT_EXIST, () -> mgr.updateFileStore(copy));
    }
}
