/*
 * Keeps HDFS file stores in memory, keyed by each store's key and guarded by one read-write lock.
 * Lookups, listing and allocation take the read lock, while add, remove and update take the write
 * lock. loadFileStoreFromConfig builds a store from the configured URL and adds it, or replaces
 * the entry already held under the same key. newFsFromProtobuf only builds a store from its
 * protobuf description and does not register it.
 */
package com.sydalor.filestore;

import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.StarException;
import com.sydalor.journal.DummyJournald;
import com.sydalor.journal.Journald;
import com.sydalor.proto.FileStoreInfo;
import com.sydalor.proto.FileStoreType;
import com.sydalor.proto.HDFSFileStoreInfo;
import com.sydalor.util.Config;
import com.sydalor.util.LockCloseable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDFSFileStoreMgr implements FileStoreMgr {
    private static final Logger LOG = LogManager.getLogger(HDFSFileStoreMgr.class);
    /**
     * Entries enter only through addFileStore and are swapped in place by updateFileStore.
     */
    private Map<String, HDFSFileStore> fileStores;
    private ReentrantReadWriteLock lock;

    private Journald journalSystem;

    public HDFSFileStoreMgr() {
        // With no journal given, a DummyJournald is stored.
        this(new DummyJournald());
    }

    public HDFSFileStoreMgr(Journald journalSystem) {
        fileStores = new HashMap<>();
        lock = new ReentrantReadWriteLock();
        this.journalSystem = journalSystem;
    }

    @Override
    public FileStore getFileStore(String fsKey) {
        // LockCloseable in try-with-resources releases the read lock when the block exits,
        // including on return. An unknown key yields null from the HashMap.
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            return fileStores.get(fsKey);
        }
    }

    @Override
    public void loadFileStoreFromConfig() {
        HDFSFileStore hdfs = new HDFSFileStore(Config.HDFS_URL);
        try {
            addFileStore(hdfs);
            LOG.debug("Add hdfs file store with key {} from config", hdfs.key());
        } catch (StarException e) {
            // ALREADY_EXIST means a store with this key is held, for example after an earlier
            // load, so the config version replaces it. Any other code, such as INVALID_ARGUMENT
            // for an invalid store, is only logged.
            if (e.getExceptionCode() == ExceptionCode.ALREADY_EXIST) {
                try {
                    updateFileStore(hdfs);
                } catch (StarException exception) {
                    LOG.warn(exception.getMessage());
                }
            } else {
                LOG.info("no default hdfs file store configured");
            }
        }
    }

    @Override
    public void addFileStore(FileStore hdfs) throws StarException {
        // Validation happens before the lock is taken, so an invalid store throws INVALID_ARGUMENT
        // and leaves the map unchanged.
        if (!hdfs.isValid()) {
            throw new StarException(ExceptionCode.INVALID_ARGUMENT, "HDFS file store invalid, please check");
        }

        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            // The duplicate check and the put share one write lock, so two concurrent adds of the
            // same key cannot both succeed. A store that is not an HDFSFileStore passes this check
            // and then fails the cast with ClassCastException.
            if (fileStores.containsKey(hdfs.key())) {
                throw new StarException(ExceptionCode.ALREADY_EXIST,
                        String.format("HDFS file store with key '%s' already exist", hdfs.key()));
            }
            // No persistent yet
            fileStores.put(hdfs.key(), (HDFSFileStore) hdfs);
            LOG.debug("Add HDFS file store {}", hdfs);
        }

    }

    @Override
    public void removeFileStore(String fsKey) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            // remove returns the previous value, so null means the key was absent and NOT_EXIST is
            // thrown.
            if (fileStores.remove(fsKey) == null) {
                throw new StarException(ExceptionCode.NOT_EXIST,
                        String.format("HDFS file store with key '%s' not exist", fsKey));
            }
            LOG.debug("Remove HDFS file store {}", fsKey);
        }
    }

    @Override
    public void updateFileStore(FileStore hdfs) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            if (!fileStores.containsKey(hdfs.key())) {
                throw new StarException(ExceptionCode.NOT_EXIST,
                        String.format("HDFS file store with key '%s' not exist", hdfs.key()));
            }
            // The key must already exist; replace swaps the value under that key.
            fileStores.replace(hdfs.key(), (HDFSFileStore) hdfs);
            LOG.debug("Update HDFS file store {}", hdfs);
        }
    }

    @Override
    public List<FileStore> listFileStore() throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            // The values are copied into a new list, so callers can iterate after the lock is
            // released. The store objects themselves are not copied.
            return new ArrayList<>(fileStores.values());
        }
    }

    @Override
    public FileStore allocFileStore() throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            if (fileStores.isEmpty()) {
                throw new StarException(ExceptionCode.NOT_EXIST, "No any hdfs file store exist");
            }
            // Picks the first value in HashMap iteration order, which is not insertion order; with
            // a single store it is always that store.
            return fileStores.values().iterator().next();
        }
    }



    @Override
    public FileStore newFsFromProtobuf(FileStoreInfo fsInfo) {
        // This type check runs only with assertions enabled.
        assert (fsInfo.getFsType() == FileStoreType.HDFS);
        HDFSFileStoreInfo hdfsInfo = fsInfo.getHdfsFsInfo();
        return new HDFSFileStore(hdfsInfo.getUrl());
    }
}
