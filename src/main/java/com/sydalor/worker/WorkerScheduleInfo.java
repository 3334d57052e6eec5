/*
 * Holds one worker's scheduling state: its id, a liveness flag fixed at construction, the set of
 * shard ids placed on it, and a separate running total. The set's size and the total are
 * independent values that callers update separately.
 */
package com.sydalor.worker;

import java.util.HashSet;
import java.util.Set;

public class WorkerScheduleInfo {
    private final long workerId;
    private final boolean alive;
    private final Set<Long> shardIds;
    // counter kept separately from shardIds, changed only via inc/decTotalShardCount
    private int totalShardCount;

    public WorkerScheduleInfo(long workerId, boolean alive) {
        this.workerId = workerId;
        this.alive = alive;
        this.shardIds = new HashSet<>();
        this.totalShardCount = 0;
    }

    public long getWorkerId() {
        return workerId;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * Returns false when the shard is already present, since the set keeps one copy of each id.
     */
    public boolean addShard(long shardId) {
        return shardIds.add(shardId);
    }

    public boolean removeShard(long shardId) {
        return shardIds.remove(shardId);
    }

    public int getShardCount() {
        return shardIds.size();
    }

    /**
     * Returns the internal set itself, so changes made through it alter this worker's shards.
     */
    public Set<Long> getShardIds() {
        return shardIds;
    }

    public boolean hasShard(long shardId) {
        return shardIds.contains(shardId);
    }

    /**
     * Empties only the shard set; totalShardCount keeps its value.
     */
    public void clear() {
        shardIds.clear();
    }

    public void decTotalShardCount() {
        totalShardCount--;
    }

    public void incTotalShardCount() {
        totalShardCount++;
    }

    public int getTotalShardCount() {
        return totalShardCount;
    }
}
