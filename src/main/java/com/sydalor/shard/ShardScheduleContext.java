package com.sydalor.shard;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * internal class use by ShardScheduler
 */
public class ShardScheduleContext {
    private static final Logger LOG = LogManager.getLogger(ShardScheduleContext.class);

    private final String serviceId;
    private final long shardId;
    private final long groupId;
    private final ShardTask.TaskType taskType;
    // The worker this shard should be added into or removed from
    private final long workerId;

    /**
     * Package-private, so only code in com.sydalor.shard builds contexts. One context describes one
     * shard; prepareTaskAndSchedule batches them by worker and task type.
     */
    ShardScheduleContext(String serviceId, long shardId, long groupId,
                         ShardTask.TaskType taskType, long workerId) {
        this.serviceId = serviceId;
        this.shardId = shardId;
        this.groupId = groupId;
        this.taskType = taskType;
        this.workerId = workerId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public long getShardId() {
        return shardId;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getWorkerId() {
        return workerId;
    }

    public ShardTask.TaskType getTaskType() {
        return taskType;
    }

    /**
     * Assumes a non-null task type, since a null one throws here on name().
     */
    public String getString() {
        return String.format("schedule context, shard:%d, group:%d, dest_worker:%d, type:%s.",
                getShardId(), getGroupId(), getWorkerId(), getTaskType().name());
    }
}
