/*
 * Describes one worker of a service group and sends it AddShard and RemoveShard gRPC calls. Each
 * call opens a fresh plaintext channel to ipPort, makes one blocking call and shuts the channel in
 * finally. A StatusRuntimeException is logged and turned into false. The alive flag is only stored
 * here; the scheduler test shows that a worker marked not alive is not called.
 */
package com.sydalor.worker;

import com.sydalor.proto.AddShardRequest;
import com.sydalor.proto.RemoveShardRequest;
import com.sydalor.proto.WorkerServiceGrpc;

import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A worker process of a service, reached over gRPC at ipPort ("host:port"). Alive when made.
 */
public class Worker {
    private static final Logger LOG = LogManager.getLogger(Worker.class);

    private final String serviceId;
    private final long groupId;
    private final long workerId;
    private final String ipPort;
    /**
     * volatile so that a change made on one thread, such as marking the worker down, is seen by
     * the scheduler thread without locking.
     */
    private volatile boolean alive = true;

    public Worker(String serviceId, long groupId, long workerId, String ipPort) {
        this.serviceId = serviceId;
        this.groupId = groupId;
        this.workerId = workerId;
        this.ipPort = ipPort;
    }

    public String getServiceId() {
        return serviceId;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getWorkerId() {
        return workerId;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    /**
     * Returns true when the worker answers, false when the call fails.
     */
    public boolean addShard(AddShardRequest request) {
        return call("add", stub -> stub.addShard(request));
    }

    public boolean removeShard(RemoveShardRequest request) {
        return call("remove", stub -> stub.removeShard(request));
    }

    private boolean call(String action, Consumer<WorkerServiceGrpc.WorkerServiceBlockingStub> rpc) {
        ManagedChannel channel = Grpc.newChannelBuilder(ipPort, InsecureChannelCredentials.create()).build();
        try {
            rpc.accept(WorkerServiceGrpc.newBlockingStub(channel));
            // The response is not inspected; any call that returns without a
            // StatusRuntimeException counts as success.
            return true;
        } catch (StatusRuntimeException e) {
            LOG.warn("failed to {} shards on worker {} at {}, {}.", action, workerId, ipPort, e.getStatus());
            // Other runtime exceptions are not caught and propagate once finally has run.
            return false;
        } finally {
            // Runs on both paths, so a failed call leaves no channel open.
            channel.shutdownNow();
        }
    }
}
