/*
 * Maps service ids to their ShardManager under one read/write lock: registration takes the write
 * lock and lookups take the read lock. readLock() exposes that same read lock, so a caller holding
 * it keeps registration blocked until it unlocks. Adding an id that is already present replaces
 * the earlier manager.
 */
package com.sydalor.service;

import com.sydalor.shard.ShardManager;
import com.sydalor.util.LockCloseable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The shard manager of each service, keyed by service id, guarded by a read/write lock.
 */
public class ServiceManager {
    private final Map<String, ShardManager> shardManagers = new HashMap<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void addShardManager(String serviceId, ShardManager shardManager) {
        try (LockCloseable ignored = new LockCloseable(lock.writeLock())) {
            shardManagers.put(serviceId, shardManager);
        }
    }

    public ShardManager getShardManager(String serviceId) {
        try (LockCloseable ignored = new LockCloseable(lock.readLock())) {
            // An unknown id yields null; the scheduler test expects a task for such a service to
            // fail.
            return shardManagers.get(serviceId);
        }
    }

    public Lock readLock() {
        return lock.readLock();
    }
}
