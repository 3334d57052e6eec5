/*
 * Holds the workers of one service group in a plain HashMap keyed by worker id. Adding an existing
 * id replaces that worker, and removal goes by the given worker's id. updateWorker only swaps in a
 * worker whose id is already present and otherwise does nothing.
 */
package com.sydalor.worker;

import java.util.HashMap;
import java.util.Map;

/**
 * The workers of one group of a service, keyed by worker id.
 */
public class WorkerGroup {
    private final String serviceId;
    private final long groupId;
    private final Map<Long, Worker> workers;

    public WorkerGroup(String serviceId, long groupId) {
        this.serviceId = serviceId;
        this.groupId = groupId;
        this.workers = new HashMap<>();
    }

    public long getGroupId() {
        return groupId;
    }

    public void addWorker(Worker worker) {
        workers.put(worker.getWorkerId(), worker);
    }

    public void removeWorker(Worker worker) {
        workers.remove(worker.getWorkerId());
    }

    public void updateWorker(Worker worker) {
        workers.replace(worker.getWorkerId(), worker);
    }

    public Worker getWorker(long workerId) {
        return workers.get(workerId);
    }
}
