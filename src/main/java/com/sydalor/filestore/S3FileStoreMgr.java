/*
 * Keeps S3 file stores in memory, keyed by each store's key and guarded by one read-write lock:
 * reads take the read lock and changes take the write lock. loadFileStoreFromConfig checks the
 * configured credential and bucket in that order, then adds the store or replaces the entry under
 * the same key. newFsFromProtobuf rebuilds a store and its credential from protobuf without
 * registering it.
 */
package com.sydalor.filestore;

import com.sydalor.credential.AwsCredential;
import com.sydalor.credential.AwsCredentialMgr;
import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.InvalidArgumentStarException;
import com.sydalor.exception.NotExistStarException;
import com.sydalor.exception.StarException;
import com.sydalor.journal.DummyJournald;
import com.sydalor.journal.Journald;
import com.sydalor.proto.FileStoreInfo;
import com.sydalor.proto.FileStoreType;
import com.sydalor.proto.S3FileStoreInfo;
import com.sydalor.util.Config;
import com.sydalor.util.LockCloseable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3FileStoreMgr implements FileStoreMgr {
    private static final Logger LOG = LogManager.getLogger(S3FileStoreMgr.class);
    private Map<String, S3FileStore> s3FileStores;
    private ReentrantReadWriteLock lock;

    private Journald journalSystem;

    public S3FileStoreMgr() {
        // With no journal given, a DummyJournald is stored.
        this(new DummyJournald());
    }

    public S3FileStoreMgr(Journald journalSystem) {
        s3FileStores = new HashMap<>();
        lock = new ReentrantReadWriteLock();
        this.journalSystem = journalSystem;
    }

    @Override
    public void loadFileStoreFromConfig() {
        // TODO: if credential is to expired, we need have a method to update/refresh it

        AwsCredential credential = AwsCredentialMgr.getCredentialFromConfig();
        // Without a credential nothing is registered, and this check comes first, so a bad bucket
        // is not even examined.
        if (credential == null) {
            LOG.warn("get credential from config error");
            return;
        }

        // An empty bucket skips loading with only an info log.
        if (Config.S3_BUCKET.isEmpty()) {
            LOG.info("Empty S3_BUCKET configured, skip load");
            return;
        }

        // A bucket containing '/' throws InvalidArgumentStarException out of this method, and
        // therefore out of a FileStoreMgrs constructor that calls it. Other load failures are only
        // logged.
        if (Config.S3_BUCKET.contains("/")) {
            LOG.warn("Invalid S3_BUCKET configuration:{}", Config.S3_BUCKET);
            throw new InvalidArgumentStarException("Invalid S3_BUCKET configuration:{}", Config.S3_BUCKET);
        }

        S3FileStore s3fs = new S3FileStore(Config.S3_BUCKET, Config.S3_REGION,
                Config.S3_ENDPOINT, credential, Config.S3_PATH_PREFIX);

        try {
            addFileStore(s3fs);
            LOG.debug("Add s3 file store with key {} from config", s3fs.key());
        } catch (StarException e) {
            // ALREADY_EXIST means a store with this key is held, so the config version replaces
            // it. Other codes, such as INVALID_ARGUMENT, are only logged.
            if (e.getExceptionCode() == ExceptionCode.ALREADY_EXIST) {
                try {
                    updateFileStore(s3fs);
                } catch (StarException exception) {
                    LOG.warn(exception.getMessage());
                }
            } else {
                LOG.info("no default file store configured");
            }
        }
    }

    @Override
    public FileStore newFsFromProtobuf(FileStoreInfo fsInfo) {
        assert (fsInfo.getFsType() == FileStoreType.S3);

        S3FileStoreInfo s3fsInfo = fsInfo.getS3FsInfo();
        // The protobuf credential is converted through AwsCredentialMgr before the store is built.
        AwsCredential credential = AwsCredentialMgr.fromProtobuf(s3fsInfo.getCredential());
        return new S3FileStore(s3fsInfo.getBucket(), s3fsInfo.getRegion(),
                s3fsInfo.getEndpoint(), credential, s3fsInfo.getPathPrefix());
    }

    // TODO: not sure if we need to return a cloned copy,
    //       use the file store under the hood with caution
    @Override
    public FileStore getFileStore(String fsKey) {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            // Returns the held instance itself, or null for an unknown key.
            return s3FileStores.get(fsKey);
        }
    }

    @Override
    public FileStore allocFileStore() throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            if (s3FileStores.isEmpty()) {
                throw new NotExistStarException("No any S3 file store exist");
            }
            // Picks the first value in HashMap iteration order, which is not insertion order.
            return s3FileStores.values().iterator().next();
        }
    }

    @Override
    public void addFileStore(FileStore s3fs) throws StarException {
        // Validation happens outside the lock; an invalid store leaves the map unchanged.
        if (!s3fs.isValid()) {
            throw new StarException(ExceptionCode.INVALID_ARGUMENT, "Invalid S3 file store, please check");
        }

        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            // The duplicate check and the put share one write lock, so concurrent adds of the same
            // key cannot both succeed. A store that is not an S3FileStore fails the cast with
            // ClassCastException.
            if (s3FileStores.containsKey(s3fs.key())) {
                throw new StarException(ExceptionCode.ALREADY_EXIST,
                        String.format("S3 file store with key '%s' already exist", s3fs.key()));
            }
            // No persistent yet
            s3FileStores.put(s3fs.key(), (S3FileStore) s3fs);
            LOG.debug("Add S3 file store {}", s3fs);
        }

    }

    @Override
    public void removeFileStore(String fsKey) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            // A null result from remove means the key was absent.
            if (s3FileStores.remove(fsKey) == null) {
                throw new NotExistStarException("S3 file store with key '{}' not exist", fsKey);
            }
            LOG.debug("Remove S3 file store {}", fsKey);
        }
    }

    @Override
    public void updateFileStore(FileStore s3fs) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            // The key must already exist; replace swaps the value under that key.
            if (!s3FileStores.containsKey(s3fs.key())) {
                throw new NotExistStarException("S3 file store with key '{}' not exist", s3fs.key());
            }
            s3FileStores.replace(s3fs.key(), (S3FileStore) s3fs);
            LOG.debug("Update S3 file store {}", s3fs);
        }
    }

    @Override
    public List<FileStore> listFileStore() throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            // A copied list lets callers iterate after the lock is released, but the stores inside
            // are shared.
            return new ArrayList<>(s3FileStores.values());
        }
    }

}
