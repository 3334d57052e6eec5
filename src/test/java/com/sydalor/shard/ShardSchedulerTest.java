/*
 * Runs a ShardScheduler against a StandInWorker reached over gRPC at its ipPort(). The setup has
 * one service "svc", worker 10 in group 0, and shards 1 and 2 on an HDFS path. Synchronous
 * scheduling is checked as soon as the call returns, and asynchronous scheduling by polling with
 * await. Results are read from two sides: the shards the worker holds and the worker ids the
 * ShardManager records as replicas. setUp builds fresh objects for each test, and tearDown stops
 * the scheduler before closing the worker.
 */
package com.sydalor.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalor.filecache.FileCache;
import com.sydalor.filestore.FilePath;
import com.sydalor.filestore.HDFSFileStore;
import com.sydalor.proto.AddShardInfo;
import com.sydalor.proto.CacheInfo;
import com.sydalor.replica.Replica;
import com.sydalor.service.ServiceManager;
import com.sydalor.stubs.StandInWorker;
import com.sydalor.worker.Worker;
import com.sydalor.worker.WorkerManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShardSchedulerTest {
    private StandInWorker standIn;
    private WorkerManager workerManager;
    private ShardScheduler scheduler;
    private ShardManager shardManager;

    @BeforeEach
    void setUp() throws IOException {
        standIn = new StandInWorker();
        ServiceManager serviceManager = new ServiceManager();
        workerManager = new WorkerManager();
        // Group 0 matches the shards' group, and id 10 is the worker every context and task
        // targets.
        workerManager.addWorker(new Worker("svc", 0, 10, standIn.ipPort()));
        scheduler = new ShardScheduler(serviceManager, workerManager);
        shardManager = new ShardManager("svc", scheduler);
        serviceManager.addShardManager("svc", shardManager);
        FilePath path = new FilePath(new HDFSFileStore("hdfs://a"), "/svc");
        // Shard 1 has explicit cache values and a property, while shard 2 uses FileCache defaults
        // and no properties, so one test can check that both kinds reach the worker.
        shardManager.addShard(new Shard(0, 1, path, new FileCache(false, 60, true), Map.of("k", "v")));
        shardManager.addShard(new Shard(0, 2, path, new FileCache(), Map.of()));
        scheduler.start();
    }

    @AfterEach
    void tearDown() {
        // Stopping before closing means no scheduled call is left targeting a closed worker.
        scheduler.stop();
        standIn.close();
    }

    private static ShardScheduleContext context(long shardId, ShardTask.TaskType type) {
        // Every context targets group 0 and worker 10 of "svc".
        return new ShardScheduleContext("svc", shardId, 0, type, 10);
    }

    private List<Long> replicaWorkers(long shardId) {
        return shardManager.getShard(shardId).getReplicas().stream().map(Replica::getWorkerId).toList();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds in all, then asserts once more so a
        // timeout fails on the condition's last value.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void schedulesShardsOntoTheWorker() {
        // false schedules synchronously, so the worker's state can be asserted straight after the
        // call.
        scheduler.prepareTaskAndSchedule(false, "svc",
                List.of(context(1, ShardTask.TaskType.ADD), context(2, ShardTask.TaskType.ADD)));
        Map<Long, AddShardInfo> held = standIn.shards("svc");
        assertEquals(Set.of(1L, 2L), held.keySet());
        // enableCache false is the protobuf default, so it is left unset in the expected message
        // and the two messages still compare equal.
        assertEquals(CacheInfo.newBuilder().setTtlSeconds(60).setAsyncWriteBack(true).build(), held.get(1L).getFileCacheInfo());
        // 86400 comes from the no-argument FileCache, that is, from FileCacheProperty's default
        // TTL.
        assertEquals(86400, held.get(2L).getFileCacheInfo().getTtlSeconds());
        assertEquals(Map.of("k", "v"), held.get(1L).getShardPropertiesMap());
        assertEquals("hdfs://a", held.get(1L).getFilePathInfo().getFsInfo().getHdfsFsInfo().getUrl());
        assertEquals(List.of(10L), replicaWorkers(1));

        // Removing shard 1 must leave shard 2 held by the worker and its replica record untouched.
        scheduler.prepareTaskAndSchedule(false, "svc", List.of(context(1, ShardTask.TaskType.REMOVE)));
        assertEquals(Set.of(2L), standIn.shards("svc").keySet());
        assertEquals(List.of(), replicaWorkers(1));
        assertEquals(List.of(10L), replicaWorkers(2));
    }

    @Test
    void schedulesAsyncAndReAddsAfterWorkerRestart() throws Exception {
        // a stopped scheduler starts again
        scheduler.stop();
        scheduler.start();
        // shard 2 is already in schedule, so the async batch drops it
        assertTrue(scheduler.insertShardBeforeSchedule(2));
        // true makes scheduling asynchronous, so the outcome is awaited instead of checked
        // directly.
        scheduler.prepareTaskAndSchedule(true, "svc",
                List.of(context(1, ShardTask.TaskType.ADD), context(2, ShardTask.TaskType.ADD)));
        await(() -> replicaWorkers(1).equals(List.of(10L)));
        // Shard 2 never reaches the worker because it was marked in schedule before the batch.
        assertEquals(Set.of(1L), standIn.shards("svc").keySet());

        try (StandInWorker restarted = new StandInWorker()) {
            // Re-registering id 10 with the new address replaces the old Worker in the manager's
            // map.
            workerManager.addWorker(new Worker("svc", 0, 10, restarted.ipPort()));
            // Shard 1 has a replica on worker 10 and so is added to the restarted worker; shard 2
            // has none and is not.
            scheduler.scheduleAddAfterWorkerRestart("svc", 10);
            await(() -> restarted.shards("svc").keySet().equals(Set.of(1L)));
        }
    }

    @Test
    void failsTasksForUnknownOrUnreachableTargets() {
        List<Long> shardIds = List.of(1L);
        ShardTask add = new ShardTask(ShardTask.TaskType.ADD, "svc", 10, shardIds);
        ShardTask remove = new ShardTask(ShardTask.TaskType.REMOVE, "svc", 10, shardIds);
        // An unknown service "none" and an unknown worker 99 each make the task fail.
        assertFalse(scheduler.addShards(new ShardTask(ShardTask.TaskType.ADD, "none", 10, shardIds)));
        assertFalse(scheduler.removeShards(new ShardTask(ShardTask.TaskType.REMOVE, "none", 10, shardIds)));
        assertFalse(scheduler.addShards(new ShardTask(ShardTask.TaskType.ADD, "svc", 99, shardIds)));
        assertTrue(scheduler.addShards(add));

        // a worker that is not alive is not called, yet counts as removed
        workerManager.getWorker(10).setAlive(false);
        assertTrue(scheduler.removeShards(remove));
        assertEquals(List.of(), replicaWorkers(1));
        // The worker was not called, so it still holds shard 1 even though the manager dropped the
        // replica.
        assertEquals(Set.of(1L), standIn.shards("svc").keySet());

        // a worker that is gone counts as removed too
        shardManager.updateShardInfo(shardIds, 99, ShardTask.TaskType.ADD);
        // Worker 99 is unknown to the WorkerManager, yet the replica recorded for it is still
        // dropped.
        assertTrue(scheduler.removeShards(new ShardTask(ShardTask.TaskType.REMOVE, "svc", 99, shardIds)));
        assertEquals(List.of(), replicaWorkers(1));

        // Closing the StandInWorker makes the gRPC calls fail while worker 10 is marked alive
        // again, so both the add and the remove return false.
        standIn.close();
        workerManager.getWorker(10).setAlive(true);
        assertFalse(scheduler.addShards(new ShardTask(ShardTask.TaskType.ADD, "svc", 10, List.of(2L))));
        assertFalse(scheduler.removeShards(remove));
        // A failed add records no replica for shard 2.
        assertEquals(List.of(), replicaWorkers(2));
    }
}
