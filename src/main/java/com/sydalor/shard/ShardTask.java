/*
 * One batch of shard IDs to add to or remove from a single worker of a service; ShardScheduler
 * builds these from grouped contexts and either queues or runs them.
 */
package com.sydalor.shard;

import java.util.List;

public class ShardTask {
    public enum TaskType {
        ADD,
        REMOVE,
    }

    private final TaskType taskType;
    private final String serviceId;
    private final long workerId;
    /**
     * Stored and returned as given; the scheduler uses it both to build the worker request and to
     * release in-flight marks.
     */
    private final List<Long> shardIds;

    public ShardTask(TaskType taskType, String serviceId, long workerId, List<Long> shardIds) {
        this.taskType = taskType;
        this.serviceId = serviceId;
        this.workerId = workerId;
        this.shardIds = shardIds;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public long getWorkerId() {
        return workerId;
    }

    public List<Long> getShardIds() {
        return shardIds;
    }
}
