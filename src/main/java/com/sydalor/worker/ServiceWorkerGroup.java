/*
 * Keeps, for a single service, a map from group id to WorkerGroup and tracks which group is the
 * default. Worker add, remove and update calls are checked against the service id and the group
 * map, then forwarded to the worker's own group. The default starts as an id-0 group built in the
 * constructor and moves to the first group made by createGroup.
 */
package com.sydalor.worker;

import com.sydalor.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceWorkerGroup {
    private static final Logger LOG = LogManager.getLogger(ServiceWorkerGroup.class);
    private final String serviceId;
    /**
     * Keyed by group id; key 0 is present from construction onward.
     */
    private Map<Long, WorkerGroup> workerGroups;
    private WorkerGroup defaultWorkerGroup;

    public ServiceWorkerGroup(String serviceId) {
        this.serviceId = serviceId;
        this.workerGroups = new HashMap<>();
        defaultWorkerGroup = new WorkerGroup(serviceId, 0L);
        workerGroups.put(defaultWorkerGroup.getGroupId(), defaultWorkerGroup);
    }

    public void createGroup(long groupId) {
        if (workerGroups.containsKey(groupId)) {
            LogUtils.fatal(LOG, "group id {} already exists when create group in service {}!", groupId, serviceId);
        }
        WorkerGroup group = new WorkerGroup(serviceId, groupId);
        workerGroups.put(groupId, group);
        // the first created group replaces the initial placeholder group as default
        if (defaultWorkerGroup.getGroupId() == 0L) {
            defaultWorkerGroup = group;
        }
    }

    public void addWorker(Worker worker) {
        // checkWorker runs first, so the group looked up next has been checked against the map.
        checkWorker(worker);
        getWorkerGroup(worker.getGroupId()).addWorker(worker);
    }

    public void removeWorker(Worker worker) {
        checkWorker(worker);
        getWorkerGroup(worker.getGroupId()).removeWorker(worker);
    }

    public void updateWorker(Worker worker) {
        checkWorker(worker);
        getWorkerGroup(worker.getGroupId()).updateWorker(worker);
    }


    public WorkerGroup getDefaultWorkerGroup() {
        return defaultWorkerGroup;
    }

    /**
     * Returns null for an unknown id, as HashMap.get does.
     */
    public WorkerGroup getWorkerGroup(long groupId) {
        return workerGroups.get(groupId);
    }

    private void checkWorker(Worker worker) {
        if (!worker.getServiceId().equals(serviceId)) {
            LogUtils.fatal(LOG, "worker's service id {} not match service id {} in service worker group.",
                      worker.getServiceId(), serviceId);
        }
        WorkerGroup workerGroup = workerGroups.get(worker.getGroupId());
        if (workerGroup == null) {
            LogUtils.fatal(LOG, "worker's group id {} not exist in service worker group.", worker.getGroupId());
        }
    }

    public boolean existGroup(long groupId) {
        return workerGroups.containsKey(groupId);
    }
}
