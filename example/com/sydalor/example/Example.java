/*
 * Sets S3 and HDFS settings in Config, builds the file store managers and a storage manager, and
 * prints what they resolve. It then wires a WorkerManager, ServiceManager, ShardScheduler and
 * ShardManager around a StandInWorker and registers shards 100 and 101. An ADD task and then a
 * REMOVE task go through the scheduler. After each task it prints which shards the worker holds
 * and which workers the manager records as replica holders.
 */
package com.sydalor.example;

import com.sydalor.filecache.FileCache;
import com.sydalor.filestore.FilePath;
import com.sydalor.filestore.FileStore;
import com.sydalor.filestore.FileStoreMgrs;
import com.sydalor.proto.AllocateStorageInfo;
import com.sydalor.proto.FileStoreType;
import com.sydalor.proto.ObjectStorageInfo;
import com.sydalor.proto.StorageInfo;
import com.sydalor.replica.Replica;
import com.sydalor.service.ServiceManager;
import com.sydalor.shard.Shard;
import com.sydalor.shard.ShardManager;
import com.sydalor.shard.ShardScheduler;
import com.sydalor.shard.ShardTask;
import com.sydalor.storage.StorageManager;
import com.sydalor.stubs.StandInWorker;
import com.sydalor.util.Config;
import com.sydalor.worker.Worker;
import com.sydalor.worker.WorkerManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Uses the library as a caller would, with the stand-in worker from stubs/ on a loopback port.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Config must be filled before FileStoreMgrs is built below, because the store managers
        // read these fields at construction, as the file store tests show.
        Config.S3_BUCKET = "example-bucket";
        Config.S3_PATH_PREFIX = "data";
        Config.S3_AK = "example-ak";
        Config.S3_SK = "example-sk";
        Config.HDFS_URL = "hdfs://localhost:9000";
        FileStoreMgrs fsMgrs = new FileStoreMgrs();
        // The S3 store is found by its key, which S3FileStore.key() defines as the bucket name.
        FileStore s3fs = fsMgrs.getFileStore(FileStoreType.S3, Config.S3_BUCKET);
        System.out.println("S3 store: " + s3fs.toProtobuf().getS3FsInfo().getBucket() + "/" + Config.S3_PATH_PREFIX);
        // HDFS stores are keyed by URL, so the same Config value serves as the lookup key.
        System.out.println("HDFS store: " + fsMgrs.getFileStore(FileStoreType.HDFS, Config.HDFS_URL).key());
        StorageManager storageManager = new StorageManager();
        storageManager.prepareDefaultStorage();
        storageManager.addStorage(StorageInfo.newBuilder().setStorageName("archive")
                .setStorageInfo(ObjectStorageInfo.newBuilder().setObjectUri("archive-bucket")).build());
        System.out.println("shard storage: " + storageManager.getShardStorage("svc", 1, 100).getObjectUri());
        System.out.println("service storage: "
                + storageManager.getStorage("svc", AllocateStorageInfo.getDefaultInstance()).getObjectUri());
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        // dump writes into the in-memory stream, and printing that stream decodes its bytes with
        // the platform charset.
        storageManager.dump(new DataOutputStream(dump));
        System.out.print("storages:\n" + dump);
        // The try block stops the scheduler before the StandInWorker is closed at its end, so the
        // worker still answers during both tasks.
        try (StandInWorker standIn = new StandInWorker()) {
            ServiceManager serviceManager = new ServiceManager();
            WorkerManager workerManager = new WorkerManager();
            // Worker id 10 in group 1; the tasks below target worker 10 and the shards are built
            // in group 1, so these ids must agree.
            workerManager.addWorker(new Worker("svc", 1, 10, standIn.ipPort()));
            ShardScheduler scheduler = new ShardScheduler(serviceManager, workerManager);
            ShardManager shardManager = new ShardManager("svc", scheduler);
            // The scheduler finds a task's shard manager through this registration under "svc";
            // the scheduler test shows that a task for an unregistered service fails.
            serviceManager.addShardManager("svc", shardManager);
            for (long shardId = 100; shardId <= 101; shardId++) {
                FilePath path = new FilePath(s3fs, "data/svc/" + shardId);
                // Each shard gets its own path under the S3 store, cache enabled with a
                // 3600-second TTL and no async write-back, and no properties.
                shardManager.addShard(new Shard(1, shardId, path, new FileCache(true, 3600, false), Map.of()));
            }
            scheduler.start();
            // ShardManager passes true to the scheduler for asynchronous work, so this false call
            // is expected to finish before the print that follows.
            scheduler.scheduleTask(false, new ShardTask(ShardTask.TaskType.ADD, "svc", 10, List.of(100L, 101L)));
            print("after ADD", standIn, shardManager);
            // Only shard 100 is removed, so afterwards 100 has no replica and 101 keeps its
            // replica on worker 10.
            scheduler.scheduleTask(false, new ShardTask(ShardTask.TaskType.REMOVE, "svc", 10, List.of(100L)));
            print("after REMOVE", standIn, shardManager);
            scheduler.stop();
        }
    }

    /**
     * Compares the worker's own view, the shard ids it holds for "svc", with the manager's view,
     * the worker ids in each shard's replica list. After ADD both shards show worker 10; after
     * REMOVE only 101 does.
     */
    private static void print(String step, StandInWorker standIn, ShardManager shardManager) {
        System.out.println(step + ": worker holds " + standIn.shards("svc").keySet());
        for (long shardId = 100; shardId <= 101; shardId++) {
            System.out.println("  shard " + shardId + " replicas on workers " + shardManager.getShard(shardId)
                    .getReplicas().stream().map(Replica::getWorkerId).toList());
        }
    }
}
