/*
 * Picks a worker for a new replica by walking a round-robin cursor over the workers that were
 * alive when the context was built, skipping any worker that already hosts one of the given
 * replicas. The alive list is a snapshot taken in the constructor. The offset can be passed in, so
 * contexts given the same counter continue one rotation.
 */
package com.sydalor.worker;

import com.sydalor.replica.Replica;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerScheduleContext {
    private final Map<Long, WorkerScheduleInfo> workerScheduleInfos;
    private final List<Long> aliveWorkerIds;
    private final AtomicInteger offset;

    public WorkerScheduleContext(Map<Long, WorkerScheduleInfo> workerScheduleInfos) {
        this(workerScheduleInfos, new AtomicInteger());
    }

    // |offset| is the round-robin position over the alive workers
    public WorkerScheduleContext(Map<Long, WorkerScheduleInfo> workerScheduleInfos, AtomicInteger offset) {
        this.workerScheduleInfos = workerScheduleInfos;
        this.aliveWorkerIds = new ArrayList<>();
        // The alive ids follow the map's iteration order, and later changes to the map do not
        // update this list.
        for (WorkerScheduleInfo info : workerScheduleInfos.values()) {
            if (info.isAlive()) {
                this.aliveWorkerIds.add(info.getWorkerId());
            }
        }
        this.offset = offset;
    }

    public Map<Long, WorkerScheduleInfo> getWorkerScheduleInfos() {
        return workerScheduleInfos;
    }

    /**
     * Tries at most one full lap and returns -1 when every alive worker already hosts a replica or
     * none is alive; for example with alive [A,B,C], offset 4 and a replica on B, index 1 (B) is
     * skipped and index 2 (C) is returned, leaving offset at 6.
     */
    public long selectWorker(List<Replica> replicas) {
        int total = aliveWorkerIds.size();
        for (int i = 0; i < total; i++) {
            // The offset advances on every attempt, rejected ones included, and floorMod keeps the
            // index non-negative once the counter wraps past Integer.MAX_VALUE.
            int idx = Math.floorMod(offset.getAndIncrement(), total);
            long workerId = aliveWorkerIds.get(idx);
            boolean existed = false;
            for (Replica replica : replicas) {
                if (replica.getWorkerId() == workerId) {
                    existed = true;
                    break;
                }
            }

            if (!existed) {
                return workerId;
            }
        }

        return -1;
    }
}
