/*
 * Checks how a schedule context picks workers and how one service's worker groups are kept.
 * selectWorker hands out alive workers in turn, skips workers that already hold a replica, and
 * returns -1 when none is left. A ServiceWorkerGroup makes its first created group the default and
 * rejects duplicate groups, other services and unknown groups with INTERNAL.
 */
package com.sydalor.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.StarException;
import com.sydalor.replica.Replica;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WorkerTest {
    private static void assertFatal(Runnable call) {
        assertEquals(ExceptionCode.INTERNAL, assertThrows(StarException.class, call::run).getExceptionCode());
    }

    @Test
    void selectsAliveWorkersInTurnSkippingReplicaHolders() {
        Map<Long, WorkerScheduleInfo> infos = new LinkedHashMap<>();
        infos.put(1L, new WorkerScheduleInfo(1, true));
        infos.put(2L, new WorkerScheduleInfo(2, false));
        infos.put(3L, new WorkerScheduleInfo(3, true));
        WorkerScheduleContext context = new WorkerScheduleContext(infos);

        // Trace: worker 1, then 3 because worker 2 is not alive, then 3 again because 1 holds a
        // replica; with 1 and 3 both excluded the result is -1.
        assertEquals(1, context.selectWorker(List.of()));
        assertEquals(3, context.selectWorker(List.of()));
        assertEquals(3, context.selectWorker(List.of(new Replica(1))));
        assertEquals(-1, context.selectWorker(List.of(new Replica(1), new Replica(3))));
        assertEquals(-1, new WorkerScheduleContext(Map.of()).selectWorker(List.of()));

        WorkerScheduleInfo info = infos.get(1L);
        info.addShard(7);
        // Adding shard 7 twice counts once, and the total count is a separate counter that clear
        // leaves untouched.
        info.addShard(7);
        info.incTotalShardCount();
        assertEquals(1, info.getShardCount());
        info.clear();
        assertEquals(0, info.getShardCount());
        assertEquals(1, info.getTotalShardCount());
    }

    @Test
    void groupsWorkersOfOneService() {
        ServiceWorkerGroup groups = new ServiceWorkerGroup("svc");
        groups.createGroup(5);
        groups.createGroup(6);
        // Group 5 was created first, so it is the default.
        assertEquals(5, groups.getDefaultWorkerGroup().getGroupId());
        assertFatal(() -> groups.createGroup(6));

        Worker worker = new Worker("svc", 6, 1, "localhost:1");
        groups.addWorker(worker);
        assertEquals(worker, groups.getWorkerGroup(6).getWorker(1));
        Worker updated = new Worker("svc", 6, 1, "localhost:2");
        // Replaces the worker that has the same id in group 6.
        groups.updateWorker(updated);
        assertEquals(updated, groups.getWorkerGroup(6).getWorker(1));
        groups.removeWorker(updated);
        assertNull(groups.getWorkerGroup(6).getWorker(1));

        // Fails because the worker belongs to another service; the next call fails because group 7
        // was never created.
        assertFatal(() -> groups.addWorker(new Worker("other", 6, 2, "localhost:1")));
        assertFatal(() -> groups.addWorker(new Worker("svc", 7, 2, "localhost:1")));
    }
}
