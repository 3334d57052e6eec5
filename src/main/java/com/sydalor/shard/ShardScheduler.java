/*
 * Plans and carries out moves of shards onto and off workers. prepareTaskAndSchedule groups
 * contexts per worker into ADD and REMOVE ShardTasks, which either run at once on the caller's
 * thread or go into a queue that a background thread drains one task per loop. Running a task
 * sends an add or remove request to the worker and, on success, records the new placement in the
 * service's ShardManager under the ServiceManager read lock. One ReentrantLock guards both the
 * queue and the set of shard IDs in flight, so an async shard cannot be queued twice until its
 * task ends. executeTask does nothing until start() has run, and stop() empties the queue and
 * joins the thread.
 */
package com.sydalor.shard;

import com.sydalor.proto.AddShardInfo;
import com.sydalor.proto.AddShardRequest;
import com.sydalor.proto.RemoveShardRequest;
import com.sydalor.service.ServiceManager;
import com.sydalor.util.Config;
import com.sydalor.util.LockCloseable;
import com.sydalor.worker.Worker;
import com.sydalor.worker.WorkerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShardScheduler {
    private static final Logger LOG = LogManager.getLogger(ShardScheduler.class);

    /**
     * Flipped by start() and stop() with compare-and-set, so only one of several concurrent calls
     * acts; the loop and executeTask read it as the run flag.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private final ServiceManager serviceManager;
    private final WorkerManager workerManager;
    /**
     * Guards tasks and shardsInSchedule; being reentrant lets prepareTaskAndSchedule call
     * insertShardBeforeSchedule while already holding it.
     */
    private final ReentrantLock lock;
    /**
     * FIFO of async tasks; a LinkedList, whose offer returns true, so the failure branch in
     * scheduleTask is not reached through capacity.
     */
    private final Queue<ShardTask> tasks;
    // shard in the 'tasks', for dedup purpose
    private final Set<Long> shardsInSchedule;

    // Background thread that takes ADD/REMOVE tasks from the queue and executes them against the workers.
    private Thread scheduleThread;

    /**
     * The thread is only created here; start() launches it.
     */
    public ShardScheduler(ServiceManager serviceManager, WorkerManager workerManager) {
        this.workerManager = workerManager;
        this.serviceManager = serviceManager;
        this.lock = new ReentrantLock();
        this.tasks = new LinkedList<>();
        this.shardsInSchedule = new HashSet<>();
        this.scheduleThread = new Thread() {
            public void run() {
                runScheduleThread();
            }
        };
    }

    /**
     * Drops queued tasks and in-flight marks together, so no shard stays marked with no task left
     * to release it.
     */
    private void clear() {
        try (LockCloseable lk = new LockCloseable(lock)) {
            LOG.info("clear {} tasks with total {} shards from shard scheduler.", tasks.size(), shardsInSchedule.size());
            tasks.clear();
            shardsInSchedule.clear();
        }
    }

    public void start() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        clear();
        // A thread runs only once, so each start after a stop gets a new one.
        if (scheduleThread.getState() != Thread.State.NEW) {
            scheduleThread = new Thread(this::runScheduleThread);
        }
        scheduleThread.start();
    }

    public void stop() {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        // clear all task in the queue
        clear();

        // The interrupt wakes the loop from its sleep so it re-checks running and exits; join then
        // waits for the loop to return.
        try {
            scheduleThread.interrupt();
            scheduleThread.join();
        } catch (InterruptedException e) {
            LOG.warn("join shard scheduler thread failed! {}", e.getMessage());
        }
    }

    /**
     * A false result means the shard is already marked, which is how duplicates are detected; the
     * mark is released only in executeTask or clear.
     */
    public boolean insertShardBeforeSchedule(long shardId) {
        try (LockCloseable lk = new LockCloseable(lock)) {
            return shardsInSchedule.add(shardId);
        }
    }

    /**
     * The restarted worker's shards are scheduled by the service's ShardManager; an unknown
     * service is only logged.
     */
    public void scheduleAddAfterWorkerRestart(String serviceId, long workerId) {
        ShardManager shardManager = serviceManager.getShardManager(serviceId);
        if (shardManager != null) {
            shardManager.scheduleShardsBelongToWorker(workerId);
        } else {
            LOG.warn("service {} not exist, can not schedule re-add for worker {}.", serviceId, workerId);
        }
    }

    /**
     * For example, ADD contexts for shards 1 and 2 on worker 7 plus a REMOVE of shard 3 on worker
     * 7 give addTaskInfos {7:[1,2]} and removeTaskInfos {7:[3]}, so two tasks result: one request
     * per worker and task type.
     */
    public void prepareTaskAndSchedule(boolean async, String serviceId, List<ShardScheduleContext> contexts) {
        if (contexts.isEmpty()) {
            return;
        }
        Map<Long, List<Long>> addTaskInfos = new HashMap<>();
        Map<Long, List<Long>> removeTaskInfos = new HashMap<>();
        try (LockCloseable lk = new LockCloseable(lock)) {
            for (ShardScheduleContext ctx : contexts) {
                LOG.info(ctx.getString());
                // Only async calls are deduplicated; synchronous contexts are never marked before
                // they run.
                if (async && !insertShardBeforeSchedule(ctx.getShardId())) {
                    LOG.warn("shard {} is already in scheduler, skip it.", ctx.getShardId());
                    continue;
                }
                Map<Long, List<Long>> taskInfos = null;
                if (ctx.getTaskType() == ShardTask.TaskType.ADD) {
                    taskInfos = addTaskInfos;
                } else {
                    taskInfos = removeTaskInfos;
                }
                List<Long> shardIds = taskInfos.get(ctx.getWorkerId());
                if (shardIds == null) {
                    shardIds = new ArrayList<>();
                    taskInfos.put(ctx.getWorkerId(), shardIds);
                }
                shardIds.add(ctx.getShardId());
            }
        }
        // Tasks are built outside the lock; each ADD task is scheduled before any REMOVE task,
        // while the order among workers follows HashMap iteration and is unspecified.
        for (Map.Entry<Long, List<Long>> entry : addTaskInfos.entrySet()) {
            ShardTask task = new ShardTask(
                    ShardTask.TaskType.ADD,
                    serviceId,
                    entry.getKey(),
                    entry.getValue());
            scheduleTask(async, task);
        }

        for (Map.Entry<Long, List<Long>> entry : removeTaskInfos.entrySet()) {
            ShardTask task = new ShardTask(
                    ShardTask.TaskType.REMOVE,
                    serviceId,
                    entry.getKey(),
                    entry.getValue());
            scheduleTask(async, task);
        }
    }

    /**
     * Async tasks are only queued for the background thread; otherwise the task runs on the
     * caller's thread before this returns.
     */
    public void scheduleTask(boolean async, ShardTask task) {
        assert task != null;
        if (async) {
            try {
                try (LockCloseable lk = new LockCloseable(lock)) {
                    if (!tasks.offer(task)) {
                        LOG.warn("failed to add task for service {} to scheduler queue.", task.getServiceId());
                    }
                }
            } catch (Exception e) {
                LOG.warn("caught exception when adding task for service {} to scheduler queue, {}.",
                        task.getServiceId(), e.getMessage());
            }
        } else {
            executeTask(task);
        }
    }

    public void executeTask(ShardTask task) {
        // While stopped this returns without running the task or releasing its shards; start()
        // clears the marks before the next run.
        if (!running.get()) {
            return;
        }
        boolean success = false;
        switch (task.getTaskType()) {
            case ADD:
                success = addShards(task);
                break;
            case REMOVE:
                success = removeShards(task);
                break;
        }
        LOG.info("schedule task executed, worker:{}, result:{}, shards:{}, type:{}, service:{}.",
                task.getWorkerId(), success ? "succeed" : "fail",
                task.getShardIds(), task.getTaskType().name(), task.getServiceId());
        // whatever succeed or not, release the shard
        try (LockCloseable lk = new LockCloseable(lock)) {
            // Released whatever the outcome, so a failed shard can be submitted again; removing
            // IDs that were never marked, as in the synchronous path, changes nothing.
            shardsInSchedule.removeAll(task.getShardIds());
        }
    }

    /**
     * Returns false without contacting any worker when the service or worker is unknown; otherwise
     * the worker's answer decides the result.
     */
    protected boolean addShards(ShardTask task) {
        ShardManager shardManager = serviceManager.getShardManager(task.getServiceId());
        if (shardManager == null) {
            LOG.warn("service {} not exist when execute {} shard.", task.getServiceId(), task.getTaskType().name());
            return false;
        }
        Worker worker = workerManager.getWorker(task.getWorkerId());
        if (worker == null) {
            LOG.warn("worker {} not exist when execute {} shard for service {}.",
                    task.getWorkerId(), task.getTaskType().name(), task.getServiceId());
            return false;
        }
        AddShardRequest.Builder builder = AddShardRequest.newBuilder();
        builder.setServiceId(task.getServiceId());
        builder.setWorkerId(task.getWorkerId());
        List<Long> shardIds = task.getShardIds();
        // Shards the manager no longer knows are skipped, yet the request is still sent with the
        // rest, even if none remain, and the later update still receives every shard ID of the
        // task.
        for (Long shardId : shardIds) {
            Shard shard = shardManager.getShard(shardId);
            if (shard == null) {
                LOG.warn("shard {} not exist when execute {} for service {}.",
                        shardId, task.getTaskType().name(), task.getServiceId());
                continue;
            }
            AddShardInfo addShardInfo = AddShardInfo.newBuilder()
                    .setGroupId(shard.getGroupId())
                    .setShardId(shard.getShardId())
                    .setFilePathInfo(shard.getFilePath().toProtobuf())
                    .setFileCacheInfo(shard.getFileCache().toProtobuf())
                    .putAllShardProperties(shard.getProperties())
                    .build();
            builder.addShardInfo(addShardInfo);
        }
        AddShardRequest request = builder.build();
        boolean success = worker.addShard(request);
        if (success) {
            updateShardInfoAfterExecution(task);
        }
        return success;
    }

    /**
     * Unlike addShards, an unknown or dead worker counts as success, so the shards are still
     * recorded as removed from it.
     */
    protected boolean removeShards(ShardTask task) {
        boolean success = false;
        ShardManager shardManager = serviceManager.getShardManager(task.getServiceId());
        if (shardManager == null) {
            LOG.warn("service {} not exist when execute {} shard.", task.getServiceId(), task.getTaskType().name());
            return success;
        }
        Worker worker = workerManager.getWorker(task.getWorkerId());
        if (worker == null) {
            LOG.warn("worker {} not exist when execute {} shard for service {}.",
                    task.getWorkerId(), task.getTaskType().name(), task.getServiceId());
            success = true;  // worker gone, no need to carry out the removeShard call to worker
        } else if (worker.isAlive()) {
            RemoveShardRequest.Builder builder = RemoveShardRequest.newBuilder();
            builder.setServiceId(task.getServiceId());
            builder.setWorkerId(task.getWorkerId());
            builder.addAllShardIds(task.getShardIds());
            RemoveShardRequest request = builder.build();
            success = worker.removeShard(request);
        } else {
            success = true;  // worker not alive, no need to carry out the removeShard call to worker
        }

        if (success) {
            updateShardInfoAfterExecution(task);
        }
        return success;
    }

    /**
     * Runs only after a successful add or remove, passing the task type so the ShardManager knows
     * which way the placement changed.
     */
    private void updateShardInfoAfterExecution(ShardTask task) {
        // This is the ServiceManager's read lock, not the scheduler's. The ShardManager is fetched
        // again because the service may have been removed since the task ran.
        try (LockCloseable ignored = new LockCloseable(serviceManager.readLock())) {
            ShardManager shardManager = serviceManager.getShardManager(task.getServiceId());
            if (shardManager != null) {
                shardManager.updateShardInfo(task.getShardIds(), task.getWorkerId(), task.getTaskType());
            } else {
                LOG.warn("service {} not exist when update shard after execution.", task.getServiceId());
            }
        }
    }

    private void runScheduleThread() {
        while (running.get()) {
            LOG.debug("running shard schedule once.");
            try {
                ShardTask task = null;
                try (LockCloseable lk = new LockCloseable(lock)) {
                    // Polled under the lock but executed outside it, so other threads can keep
                    // enqueueing during a slow worker call.
                    task = tasks.poll();
                }
                if (task != null) {
                    executeTask(task);
                }
                // While work remains, the sleep is skipped so the backlog drains one task per
                // iteration.
                if (getTaskCount() > 0) {
                    // there are more tasks...
                    continue;
                }
                try {
                    // The config value is in seconds, so a value of 2 sleeps 2000 ms.
                    Thread.sleep(Config.SHARD_SCHEDULER_LOOP_INTERVAL_SEC * 1000);
                } catch (InterruptedException e) {
                    // An interrupt from stop() lands here; the loop then re-checks running.
                    LOG.warn("shard scheduler thread interrupted! {}", e.getMessage());
                }
            } catch (Throwable t) {
                // Throwable is caught so one failing task does not end the thread; only the stack
                // trace is logged.
                LOG.warn("caught error, {}.", Arrays.toString(t.getStackTrace()));
            }
        }
    }

    /**
     * Read under the lock, which the loop relies on when deciding whether to sleep.
     */
    public int getTaskCount() {
        try (LockCloseable lk = new LockCloseable(lock)) {
            return tasks.size();
        }
    }

    public int getShardInScheduleCount() {
        try (LockCloseable lk = new LockCloseable(lock)) {
            return shardsInSchedule.size();
        }
    }

}
