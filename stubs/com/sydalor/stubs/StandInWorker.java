package com.sydalor.stubs;

import com.sydalor.proto.AddShardInfo;
import com.sydalor.proto.AddShardRequest;
import com.sydalor.proto.AddShardResponse;
import com.sydalor.proto.RemoveShardRequest;
import com.sydalor.proto.RemoveShardResponse;
import com.sydalor.proto.WorkerServiceGrpc;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the worker process, which is another program: a gRPC server on a free loopback
 * port that keeps, per service, the shard ids it is told to add and drops those it is told to
 * remove, with what it was told about each.
 */
public class StandInWorker extends WorkerServiceGrpc.WorkerServiceImplBase implements AutoCloseable {
    private final Map<String, Map<Long, AddShardInfo>> shards = new HashMap<>();
    private final Server server;

    public StandInWorker() throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                .addService(this).build().start();
    }

    public String ipPort() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort();
    }

    /**
     * The shards that the service has on this worker, by shard id.
     */
    public synchronized Map<Long, AddShardInfo> shards(String serviceId) {
        return new TreeMap<>(shards.getOrDefault(serviceId, Map.of()));
    }

    @Override
    public synchronized void addShard(AddShardRequest request, StreamObserver<AddShardResponse> response) {
        for (AddShardInfo info : request.getShardInfoList()) {
            shards.computeIfAbsent(request.getServiceId(), k -> new HashMap<>()).put(info.getShardId(), info);
        }
        response.onNext(AddShardResponse.getDefaultInstance());
        response.onCompleted();
    }

    @Override
    public synchronized void removeShard(RemoveShardRequest request, StreamObserver<RemoveShardResponse> response) {
        shards.getOrDefault(request.getServiceId(), new HashMap<>()).keySet().removeAll(request.getShardIdsList());
        response.onNext(RemoveShardResponse.getDefaultInstance());
        response.onCompleted();
    }

    @Override
    public void close() {
        server.shutdownNow();
    }
}
