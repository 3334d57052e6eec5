/*
 * Exercises StorageManager in three ways: changes written through a journal, allocation of storage
 * locations for a service or shard, and persistence through dump, load and replay.
 * RecordingJournald keeps every journal the manager writes, so the test can check the order of
 * operation types and decode a journal body with Storage.read. Config.S3_BUCKET is a shared static
 * field that prepareDefaultStorage reads, so the first test sets it and then resets it to an empty
 * string.
 */
package com.sydalor.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.util.JsonFormat;
import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.StarException;
import com.sydalor.journal.DummyJournald;
import com.sydalor.journal.Journal;
import com.sydalor.proto.AllocateStorageInfo;
import com.sydalor.proto.CacheInfo;
import com.sydalor.proto.ObjectStorageInfo;
import com.sydalor.proto.ShardStorageInfo;
import com.sydalor.proto.StorageInfo;
import com.sydalor.util.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StorageManagerTest {
    /**
     * Keeps each journal, or fails every write when told to.
     */
    private static class RecordingJournald extends DummyJournald {
        final List<Journal> journals = new ArrayList<>();
        boolean fail;

        @Override
        public void write(Journal journal) {
            // Throwing here lets the test check that a failed journal write reaches the caller as
            // a JOURNAL error and leaves the storage list as it was.
            if (fail) {
                throw new StarException(ExceptionCode.JOURNAL, "journal down");
            }
            journals.add(journal);
        }
    }

    private static StorageInfo storageInfo(String name, String uri) {
        return StorageInfo.newBuilder().setStorageName(name)
                .setStorageInfo(ObjectStorageInfo.newBuilder().setObjectUri(uri).setRegion("r")).build();
    }

    /**
     * assertThrows returns the thrown StarException, so its code can be compared; call::run adapts
     * the Runnable to the Executable type that assertThrows takes.
     */
    private static void assertCode(ExceptionCode code, Runnable call) {
        assertEquals(code, assertThrows(StarException.class, call::run).getExceptionCode());
    }

    /**
     * Copies the bytes written so far, so later writes to the stream are not seen by the reader.
     */
    private static DataInputStream input(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void managesStoragesThroughTheJournal() throws IOException {
        RecordingJournald journald = new RecordingJournald();
        StorageManager manager = new StorageManager(journald);
        Config.S3_BUCKET = "bucket";
        // The second call, with a different bucket, is journaled as UPDATE_STORAGE rather than a
        // second ADD_STORAGE, and the listing then shows bucket2.
        manager.prepareDefaultStorage();
        Config.S3_BUCKET = "bucket2";
        manager.prepareDefaultStorage();
        Config.S3_BUCKET = "";
        assertEquals("bucket2", manager.listStorage("").get(0).getStorageInfo().getObjectUri());

        manager.addStorage(storageInfo("s1", "uri1"));
        // None of these rejected calls writes a journal, because the expected sequence below holds
        // exactly five operations.
        assertCode(ExceptionCode.INVALID_ARGUMENT, () -> manager.addStorage(storageInfo("", "uri")));
        assertCode(ExceptionCode.ALREADY_EXIST, () -> manager.addStorage(storageInfo("s1", "uri")));
        assertCode(ExceptionCode.NOT_EXIST, () -> manager.updateStorage(storageInfo("none", "uri")));
        assertCode(ExceptionCode.NOT_EXIST, () -> manager.removeStorage("none"));
        manager.updateStorage(storageInfo("s1", "uri2"));
        manager.removeStorage("default_storage");
        assertEquals(List.of(storageInfo("s1", "uri2")), manager.listStorage(""));

        // Trace: ADD and UPDATE from the two default preparations, ADD and UPDATE of s1, then
        // REMOVE of default_storage.
        List<Journal.OperationType> types = journald.journals.stream().map(Journal::getOperationType).toList();
        assertEquals(List.of(Journal.OperationType.ADD_STORAGE, Journal.OperationType.UPDATE_STORAGE,
                Journal.OperationType.ADD_STORAGE, Journal.OperationType.UPDATE_STORAGE,
                Journal.OperationType.REMOVE_STORAGE), types);
        // Index 3 is the UPDATE of s1, and its body decodes with Storage.read back to the uri2
        // info.
        byte[] body = journald.journals.get(3).getBody();
        Storage replayed = Storage.read(new DataInputStream(new ByteArrayInputStream(body)));
        assertEquals(storageInfo("s1", "uri2"), replayed.toProtobuf());

        // a journal that fails leaves the map as it was
        journald.fail = true;
        assertCode(ExceptionCode.JOURNAL, () -> manager.addStorage(storageInfo("s2", "uri")));
        assertCode(ExceptionCode.JOURNAL, () -> manager.updateStorage(storageInfo("s1", "uri3")));
        assertCode(ExceptionCode.JOURNAL, () -> manager.removeStorage("s1"));
        assertEquals(List.of(storageInfo("s1", "uri2")), manager.listStorage(""));
    }

    @Test
    void allocatesStorageLocations() {
        StorageManager manager = new StorageManager();
        assertCode(ExceptionCode.NOT_EXIST, () -> manager.getShardStorage("svc", 1, 2));
        // Both lookups fail with NOT_EXIST while no storage is registered.
        assertCode(ExceptionCode.NOT_EXIST, () -> manager.getStorage("svc", AllocateStorageInfo.getDefaultInstance()));

        manager.addStorage(storageInfo("s1", "bucket"));
        // the first registered storage is used
        manager.addStorage(storageInfo("s0", "other"));
        ShardStorage shardStorage = manager.getShardStorage("svc", 1, 2);
        assertEquals("s3://bucket/svc/1/2/", shardStorage.getObjectUri());
        assertEquals("r", shardStorage.toProtobuf().getObjectStorageInfo().getRegion());

        CacheInfo cacheInfo = CacheInfo.newBuilder().setEnableCache(true).setTtlSeconds(60).build();
        // The service-level location stops at the service segment and carries the requested
        // CacheInfo unchanged.
        ShardStorage storage = manager.getStorage("svc", AllocateStorageInfo.newBuilder().setCacheInfo(cacheInfo).build());
        assertEquals("s3://bucket/svc/", storage.getObjectUri());
        assertEquals(cacheInfo, storage.getCacheInfo());
    }

    @Test
    void persistsAndReplaysStorages() throws IOException {
        StorageManager manager = new StorageManager();
        manager.addStorage(storageInfo("s1", "uri1"));
        manager.addStorage(storageInfo("s2", "uri2"));

        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        manager.dumpMeta(new DataOutputStream(meta));
        StorageManager loaded = new StorageManager();
        loaded.loadMeta(input(meta));
        // The binary dumpMeta and loadMeta pair keeps the list equal, including its order.
        assertEquals(manager.listStorage(""), loaded.listStorage(""));

        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // dump writes one JSON StorageInfo per line, which JsonFormat parses back into the same
        // list.
        manager.dump(new DataOutputStream(json));
        List<StorageInfo> parsed = new ArrayList<>();
        for (String line : json.toString().split("\n")) {
            StorageInfo.Builder builder = StorageInfo.newBuilder();
            JsonFormat.parser().merge(line, builder);
            parsed.add(builder.build());
        }
        assertEquals(manager.listStorage(""), parsed);

        Storage storage = Storage.fromProtobuf(storageInfo("s3", "uri3"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        storage.write(new DataOutputStream(written));
        Storage read = Storage.read(input(written));
        loaded.replayAddStorage(read);
        // Replaying an add for a name that is already present fails with INTERNAL, unlike
        // addStorage, which reports ALREADY_EXIST.
        assertCode(ExceptionCode.INTERNAL, () -> loaded.replayAddStorage(read));
        loaded.replayUpdateStorage(Storage.fromProtobuf(storageInfo("s3", "uri4")));
        assertCode(ExceptionCode.INTERNAL, () -> loaded.replayUpdateStorage(Storage.fromProtobuf(storageInfo("x", "u"))));
        loaded.replayRemoveStorage("s1");
        // Removing a name that is already gone is tolerated during replay.
        loaded.replayRemoveStorage("s1");
        // Compared as sets, so the order after replay is not asserted.
        assertEquals(Set.of(storageInfo("s2", "uri2"), storageInfo("s3", "uri4")), Set.copyOf(loaded.listStorage("")));

        ShardStorage shardStorage = new ShardStorage("s3://b/svc/", null);
        assertEquals(shardStorage.toProtobuf(), ShardStorage.fromProtobuf(shardStorage.toProtobuf()).toProtobuf());
        // A default ShardStorageInfo maps to null, while a ShardStorage with a null cache info
        // survives the round trip.
        assertNull(ShardStorage.fromProtobuf(ShardStorageInfo.getDefaultInstance()));
    }
}
