package com.sydalor.replica;

/**
 * A copy of a shard held by one worker.
 */
public class Replica {
    private final long workerId;

    public Replica(long workerId) {
        this.workerId = workerId;
    }

    public long getWorkerId() {
        return workerId;
    }
}
