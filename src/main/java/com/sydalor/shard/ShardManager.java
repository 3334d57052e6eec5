package com.sydalor.shard;

import com.sydalor.replica.Replica;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shards of one service and the workers that hold their replicas.
 */
public class ShardManager {
    private final String serviceId;
    private final ShardScheduler shardScheduler;
    private final Map<Long, Shard> shards = new ConcurrentHashMap<>();

    public ShardManager(String serviceId, ShardScheduler shardScheduler) {
        this.serviceId = serviceId;
        this.shardScheduler = shardScheduler;
    }

    public void addShard(Shard shard) {
        shards.put(shard.getShardId(), shard);
    }

    public Shard getShard(long shardId) {
        return shards.get(shardId);
    }

    /**
     * ADD gives each known shard a replica on the worker, REMOVE takes it away; unknown ids are
     * skipped.
     */
    public void updateShardInfo(List<Long> shardIds, long workerId, ShardTask.TaskType taskType) {
        for (Long shardId : shardIds) {
            Shard shard = shards.get(shardId);
            if (shard == null) {
                continue;
            }
            List<Replica> replicas = shard.getReplicas();
            replicas.removeIf(replica -> replica.getWorkerId() == workerId);
            if (taskType == ShardTask.TaskType.ADD) {
                replicas.add(new Replica(workerId));
            }
        }
    }

    /**
     * Adds again, asynchronously, every shard with a replica on the worker.
     */
    public void scheduleShardsBelongToWorker(long workerId) {
        List<ShardScheduleContext> contexts = new ArrayList<>();
        for (Shard shard : shards.values()) {
            if (shard.getReplicas().stream().anyMatch(replica -> replica.getWorkerId() == workerId)) {
                contexts.add(new ShardScheduleContext(serviceId, shard.getShardId(), shard.getGroupId(),
                        ShardTask.TaskType.ADD, workerId));
            }
        }
        shardScheduler.prepareTaskAndSchedule(true, serviceId, contexts);
    }
}
