/*
 * Registry of all workers by id in a concurrent map. Adding a known id replaces the old worker,
 * which the scheduler test uses after a restart.
 */
package com.sydalor.worker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All known workers, keyed by worker id.
 */
public class WorkerManager {
    private final Map<Long, Worker> workers = new ConcurrentHashMap<>();

    public void addWorker(Worker worker) {
        workers.put(worker.getWorkerId(), worker);
    }

    public Worker getWorker(long workerId) {
        return workers.get(workerId);
    }
}
