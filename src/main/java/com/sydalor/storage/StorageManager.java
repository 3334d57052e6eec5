/*
 * Keeps a registry of named storages in insertion order, guarded by a read-write lock, and hands
 * out per-service or per-shard storage locations derived from the first registered storage. Each
 * add, remove and update validates its input, writes a journal entry, then changes the map, so
 * every change made through them is journaled before it becomes visible. The replay methods apply
 * journaled changes without journaling again. dumpMeta and loadMeta persist the map as one
 * StorageFileMeta message, and dump writes one JSON line per storage.
 */
package com.sydalor.storage;

import com.google.protobuf.util.JsonFormat;
import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.StarException;
import com.sydalor.journal.DummyJournald;
import com.sydalor.journal.Journal;
import com.sydalor.journal.Journald;
import com.sydalor.proto.AllocateStorageInfo;
import com.sydalor.proto.ObjectStorageInfo;
import com.sydalor.proto.StorageFileMeta;
import com.sydalor.proto.StorageInfo;
import com.sydalor.util.Config;
import com.sydalor.util.LockCloseable;
import com.sydalor.util.LogUtils;
import com.sydalor.util.Text;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageManager {
    private static final Logger LOG = LogManager.getLogger(StorageManager.class);

    /**
     * LinkedHashMap keeps insertion order, and that order decides which storage counts as first
     * for location lookups.
     */
    private Map<String, Storage> storages;
    /**
     * Lookups, listing and dumps take the read lock; every method that changes the map takes the
     * write lock.
     */
    private ReentrantReadWriteLock lock;
    /**
     * Receives a journal entry for each add, remove and update before the map changes; the
     * no-argument constructor uses DummyJournald.
     */
    private Journald journalSystem;

    public StorageManager() {
        this(new DummyJournald());
    }

    public StorageManager(Journald journalSystem) {
        this.storages = new LinkedHashMap<>();
        this.lock = new ReentrantReadWriteLock();
        this.journalSystem = journalSystem;
    }

    /**
     * Registers a storage named default_storage from the S3 settings in Config, or overwrites the
     * existing entry with those settings if the name is taken. Any other StarException from
     * addStorage is only logged at info level.
     */
    public void prepareDefaultStorage() {
        ObjectStorageInfo objectStorageInfo = ObjectStorageInfo.newBuilder()
                .setObjectUri(Config.S3_BUCKET)
                .setRegion(Config.S3_REGION)
                .setEndpoint(Config.S3_ENDPOINT)
                .setAccessKey(Config.S3_AK)
                .setAccessKeySecret(Config.S3_SK)
                .build();
        // The Config bucket becomes the object URI, which the location lookups later use as the
        // bucket name.
        StorageInfo storageInfo = StorageInfo.newBuilder().setStorageName("default_storage").setStorageInfo(objectStorageInfo).build();
        try {
            addStorage(storageInfo);
        } catch (StarException exception) {
            if (exception.getExceptionCode() == ExceptionCode.ALREADY_EXIST) {
                try {
                    // Updating applies the current Config values to the existing entry instead of
                    // keeping the old ones.
                    updateStorage(storageInfo);
                } catch (StarException e) {
                    LOG.warn(e.getMessage());
                }
            } else {
                LOG.info("no default storage configured");
            }
        }
    }

    public ShardStorage getShardStorage(String serviceId, long groupId, long shardId) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            if (storages.isEmpty()) {
                throw new StarException(ExceptionCode.NOT_EXIST, "there is no storage added, please add some storage first");
            }

            // only the first registered storage is used
            ObjectStorageInfo objectStorageInfo = storages.values().iterator().next().getObjectStorageInfo();
            S3ObjectStorageManager objectStorageManager = new S3ObjectStorageManager(objectStorageInfo.getObjectUri());
            String shardObjectUri = objectStorageManager.getShardStorageUri(serviceId, groupId, shardId);
            ObjectStorageInfo shardObjectStorageInfo = buildObjectStorageInfo(objectStorageInfo, shardObjectUri);
            return new ShardStorage(shardObjectStorageInfo, null);
        }
    }

    public ShardStorage getStorage(String serviceId, AllocateStorageInfo allocateStorageInfo) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            if (storages.isEmpty()) {
                throw new StarException(ExceptionCode.NOT_EXIST, "there is no storage added, please add some storage first");
            }

            // Same first-storage rule as getShardStorage; any other registered storages are
            // ignored here.
            ObjectStorageInfo objectStorageInfo = storages.values().iterator().next().getObjectStorageInfo();
            S3ObjectStorageManager objectStorageManager = new S3ObjectStorageManager(objectStorageInfo.getObjectUri());
            String objectUri = objectStorageManager.getStorageUri(serviceId);
            ObjectStorageInfo shardObjectStorageInfo = buildObjectStorageInfo(objectStorageInfo, objectUri);
            return new ShardStorage(shardObjectStorageInfo, allocateStorageInfo.getCacheInfo());
        }
    }

    /**
     * Rejects an empty name with INVALID_ARGUMENT and a duplicate with ALREADY_EXIST;
     * prepareDefaultStorage relies on that code to fall back to an update.
     */
    public void addStorage(StorageInfo storageInfo) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            String storageName = storageInfo.getStorageName();
            if (storageName.isEmpty()) {
                throw new StarException(ExceptionCode.INVALID_ARGUMENT, "storage name is empty");
            }
            if (storages.containsKey(storageName)) {
                throw new StarException(ExceptionCode.ALREADY_EXIST, String.format("storage %s already exist.", storageName));
            }

            // fromProtobuf cannot return null here, because the name was checked to be non-empty
            // above.
            Storage storage = Storage.fromProtobuf(storageInfo);
            Journal journal = Journal.logAddStorage(storage);
            // The journal is written before the map changes: if the write throws, put is skipped
            // and the map stays unchanged.
            journalSystem.write(journal);

            storages.put(storageName, storage);
            LOG.info("storage {} added.", storageName);
        }
    }

    /**
     * Fails with NOT_EXIST for an unknown name; otherwise it journals the removal before dropping
     * the entry, in the same order as addStorage.
     */
    public void removeStorage(String storageName) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            Storage storage = storages.get(storageName);
            if (storage == null) {
                throw new StarException(ExceptionCode.NOT_EXIST, String.format("storage %s not exist.", storageName));
            }

            Journal journal = Journal.logRemoveStorage(storageName);
            journalSystem.write(journal);

            storages.remove(storageName);
            LOG.info("storage {} removed.", storageName);
        }
    }

    /**
     * Returns every storage as a StorageInfo message in insertion order, built under the read lock
     * so the list is a consistent snapshot.
     */
    public List<StorageInfo> listStorage(String storageNameFilter) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            List<StorageInfo> storageInfos = new ArrayList<>();
            Iterator<Map.Entry<String, Storage>> it = storages.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Storage> storageEntry = it.next();
                storageInfos.add(storageEntry.getValue().toProtobuf());
            }
            return storageInfos;
        }
    }

    /**
     * Replaces an existing entry in place, so its position in insertion order is kept, and with it
     * whether it is the first storage.
     */
    public void updateStorage(StorageInfo storageInfo) throws StarException {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            String storageName = storageInfo.getStorageName();
            if (!storages.containsKey(storageName)) {
                throw new StarException(ExceptionCode.NOT_EXIST, String.format("storage %s not exist.", storageName));
            }
            Storage storage = Storage.fromProtobuf(storageInfo);
            Journal journal = Journal.logUpdateStorage(storage);
            journalSystem.write(journal);

            storages.replace(storageName, storage);
            LOG.info("storage {} updated.", storageName);
        }
    }

    /**
     * Applies a journaled add without journaling again. A name that is already present is reported
     * through LogUtils.fatal; if that call returns, the put overwrites the entry.
     */
    public void replayAddStorage(Storage storage) {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            String name = storage.getName();
            if (storages.get(name) != null) {
                LogUtils.fatal(LOG, "storage {} already exist when replay add storage, should not happen!", name);
            }
            storages.put(name, storage);
        }
    }

    /**
     * Replaying the removal of a missing name is tolerated with a warning, so replaying it again
     * gives the same result.
     */
    public void replayRemoveStorage(String storageName) {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            if (storages.get(storageName) == null) {
                LOG.warn("storage {} not exist when replay remove storage, just ignore.", storageName);
                return;
            }
            storages.remove(storageName);
        }
    }

    /**
     * Reports a missing name through LogUtils.fatal; if that returns, replace on a missing key
     * does nothing, so no entry is inserted.
     */
    public void replayUpdateStorage(Storage storage) {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            String name = storage.getName();
            if (storages.get(name) == null) {
                LogUtils.fatal(LOG, "storage {} not exist when replay update storage, hould not happen!", name);
            }
            storages.replace(name, storage);
        }
    }

    /**
     * Writes all storages, in insertion order, as one StorageFileMeta message whose bytes go
     * through Text.writeBytes; loadMeta reads the same format back.
     */
    public void dumpMeta(DataOutputStream out) throws IOException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            LOG.debug("start dump storage manager meta data to file.");
            StorageFileMeta.Builder builder = StorageFileMeta.newBuilder();
            for (Storage storage : storages.values()) {
                builder.addStorageInfos(storage.toProtobuf());
            }
            StorageFileMeta storageFileMeta = builder.build();
            byte[] bytes = storageFileMeta.toByteArray();
            Text.writeBytes(out, bytes);
            LOG.debug("end dump storage manager meta data to file.");
        }
    }

    /**
     * Merges the saved storages into the current map under the write lock. It overwrites entries
     * with the same name, keeps any others, and journals nothing.
     */
    public void loadMeta(DataInputStream in) throws IOException {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            LOG.debug("start load storage manager meta data from file.");
            byte[] bytes = Text.readBytes(in);
            StorageFileMeta storageFileMeta = StorageFileMeta.parseFrom(bytes);
            List<StorageInfo> storageInfos = storageFileMeta.getStorageInfosList();
            for (StorageInfo storageInfo : storageInfos) {
                Storage storage = Storage.fromProtobuf(storageInfo);
                storages.put(storage.getName(), storage);
            }
            LOG.debug("end load storage manager meta data from file.");
        }
    }

    /**
     * Writes one compact JSON object per storage, each followed by a newline and encoded as UTF-8,
     * in insertion order.
     */
    public void dump(DataOutputStream out) throws IOException {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            for (Storage storage : storages.values()) {
                String json = JsonFormat.printer().omittingInsignificantWhitespace().print(storage.toProtobuf()) + "\n";
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Copies region, endpoint and credentials from the base info and changes only the object URI,
     * so a derived location uses the same connection settings.
     */
    private ObjectStorageInfo buildObjectStorageInfo(ObjectStorageInfo objectStorageInfo, String objectUri) {
        return ObjectStorageInfo.newBuilder()
                .setObjectUri(objectUri)
                .setRegion(objectStorageInfo.getRegion())
                .setEndpoint(objectStorageInfo.getEndpoint())
                .setAccessKey(objectStorageInfo.getAccessKey())
                .setAccessKeySecret(objectStorageInfo.getAccessKeySecret())
                .build();
    }
}
